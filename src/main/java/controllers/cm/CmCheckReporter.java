/*
 * Marks newly fetched or imported bank statements and pages as checked for each user of the owning
 * bank whose CM preference highlights new statements. It then deletes the check marks of obsolete
 * advices on the affected accounts, all inside one database transaction. The static
 * markNewStatements does this work and can also be called directly. The reporter instance calls it
 * from every fetch and import callback of CmReporterApi, passing the inherited newStatements and
 * newPages and limiting it to active bank users, unless checking is switched off or the mode is
 * MIGRATE. getUsersToSetStatementsCheckedFor resolves the users of each bank and shares a
 * preference cache for the length of one markNewStatements call.
 */
package controllers.cm;

import controllers.branding.Branding;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmCheck;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.CmReporter;
import de.businesslogics.banking.mt940.api.CmReporterApi;
import de.businesslogics.banking.mt940.api.ValueBalanceCalculator;
import de.businesslogics.banking.mt940.report.api.StatementBookingReportHandler;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.util.BLLogger;

import io.ebean.Transaction;

import java.sql.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reporter, der neu abgeholte Buchungen und Seiten für die Nutzer der Bank als geprüft markiert.
 */
public class CmCheckReporter extends CmReporterApi
{

	/**
	 * Switch read by checkNewStatements. It defaults to true; when it is false, every callback
	 * below returns without marking anything.
	 */
	private boolean doCheckNewStatements = true;

	/**
	 * Markiert neue Buchungen und Seiten für die Nutzer der jeweiligen Bank.
	 * 
	 * @param newStatements alle neuen
	 * @param newPages alle neuen
	 * @param onlyForActiveUsers wenn dies nicht aktiv ist, wird die Markierung für ALLE Nutzer durchgeführt
	 */
	public static void markNewStatements( Collection<CmStatement> newStatements, Collection<CmPage> newPages, boolean onlyForActiveUsers )
	{
		// All marks and deletions share one transaction. If anything throws before the commit, the
		// try-with-resources closes the transaction without committing it.
		try (Transaction transaction = DB.beginTransaction())
		{
			// Caches each user's highlight preference for this call only, so a user seen for many
			// statements or several banks is read from the preference store once.
			Map<User, Boolean> userHighlightsNewStatements = new HashMap<>();

			// Collects the accounts touched by any statement or page. Being a set, it makes the
			// obsolete-advice cleanup below run once per account.
			Set<Account> accounts = new HashSet<>();

			if (newStatements != null) // Wenn null, dann gab es keine Buchungen
			{
				for (CmStatement statement : newStatements)
				{
					// Users are resolved for each statement on its own, because one batch may hold
					// statements of different banks.
					for (User user : getUsersToSetStatementsCheckedFor( statement.getAccount().getBank(), userHighlightsNewStatements, onlyForActiveUsers ))
					{
						CmCheck.setChecked( user, statement, true );
					}
					accounts.add( statement.getAccount() );
					
					// Under the minimal tenant UI the statement also gets a mark with a null user.
					// Pages get no such extra mark.
					if(Branding.getBranding().useMinimalTenantUI())
						CmCheck.setChecked( null, statement, true );
				}
			}
			
			if (newPages != null)
			{
				for (CmPage page : newPages)
				{
					for (User user : getUsersToSetStatementsCheckedFor( page.getStatement().getAccount().getBank(), userHighlightsNewStatements, onlyForActiveUsers ))
					{
						CmCheck.setChecked( user, page, true );
					}	
					accounts.add( page.getStatement().getAccount() );
				}
			}

			
			// Prüfmarkierungen obsoleter Advices löschen
			for(Account account : accounts)
			{
				// The cast fixes which overload of findNewestStatement receives the null date.
				for(Integer obsoleteAdviceId : ValueBalanceCalculator.getObsoleteAdviceIds( account, CmStatement.findNewestStatement( account, (Date) null ) ))
				{
					CmCheck.deleteByStatement(obsoleteAdviceId);
				}
				
			}
		
			
			transaction.commit();			
		}
	}
	


	private static Set<User> getUsersToSetStatementsCheckedFor( BankSettings bankSettings, Map<User, Boolean> userHighlightsNewStatements,
			boolean onlyForActiveUsers )
	{
		// onlyForActiveUsers decides which bank-user lookup runs.
		List<BankUser> bankUsers = onlyForActiveUsers ? BankUser.findActiveBankUsersForBank( bankSettings ) : BankUser.findAllBankUsersForBank( bankSettings );

		Set<User> result = new HashSet<>();

		for (BankUser bankUser : bankUsers)
		{
			if (!userHighlightsNewStatements.containsKey( bankUser.getUser() ))
			{
				// Only the exact string NONE turns highlighting off. A missing value also counts
				// as highlighting, because !"NONE".equals(null) is true.
				DatabasePreferenceStore store = new DatabasePreferenceStore( Preference.ApplicationId.CM, bankUser.getUser() );
				userHighlightsNewStatements.put( bankUser.getUser(),
						!"NONE".equals( store.getString( CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS ) ) );
			}

			// The get cannot return null here, since the entry is put just above whenever it is
			// absent.
			if (userHighlightsNewStatements.get( bankUser.getUser() ))
			{
				result.add( bankUser.getUser() );
			}
		}
		return result;
	}

	public CmCheckReporter( CmReporter.Mode mode, BLLogger logger, EncryptData encrypt, User user,
			List<StatementBookingReportHandler> reportHandlers )
	{
		super( mode, logger, encrypt, user, reportHandlers );
	}

	public CmCheckReporter( CmReporter.Mode mode, String format, BLLogger logger, EncryptData encrypt, User user,
			List<StatementBookingReportHandler> reportHandlers )
	{
		super( mode, format, logger, encrypt, user, reportHandlers );
	}

	private void checkNewStatements( )
	{
		if (!doCheckNewStatements)
		{
			return;
		}
		// MIGRATE runs never set check marks.
		if (!CmReporter.Mode.MIGRATE.equals( mode ))
		{
			markNewStatements( newStatements, newPages, true );
		}
	}

	/**
	 * The statement, advice and DTI-file callbacks, for both fetch and import, all run the same
	 * marking on the inherited newStatements and newPages.
	 */
	@Override
	protected void newStatementsFetched( )
	{
		checkNewStatements();
	}

	@Override
	protected void newStatementsImported( )
	{
		checkNewStatements();
	}

	@Override
	protected void newAdvicesFetched( )
	{
		checkNewStatements();
	}

	@Override
	protected void newAdvicesImported( )
	{
		checkNewStatements();
	}

	@Override
	protected void newDtiFilesFetched( )
	{
		checkNewStatements();
	}

	@Override
	protected void newDtiFilesImported( )
	{
		checkNewStatements();
	}

	public boolean isDoCheckNewStatements( )
	{
		return doCheckNewStatements;
	}

	public void setDoCheckNewStatements( boolean doCheckNewStatements )
	{
		this.doCheckNewStatements = doCheckNewStatements;
	}

}
