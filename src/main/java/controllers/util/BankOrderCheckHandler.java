/*
 * Receives one callback per problem a bank order check finds, such as an unknown originator
 * account or an exceeded amount, and answers hasError.
 */
package controllers.util;

public interface BankOrderCheckHandler
{

	void invalidBankConnection( String bankCode );

	void unknownOriginatorAccount( String accountNumber );

	void exceededAmount( String amount );

	void invalidAmount( );

	void noSalaryPermission( );

	void handleException( Exception e );

	boolean hasError( );

}
