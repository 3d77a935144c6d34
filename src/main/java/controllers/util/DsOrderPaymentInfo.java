/*
 * Loads the payment lines of a DS order's stored file, whether the order is open, historical or
 * sent, into instances. Each instance wraps either a PaymentHandler read from a payment file or an
 * HVTOrderInfo read from an HVT detail list. The static loaders pick the file to read and derive
 * the payment type with typeOf. They also build a VOP map from the HVT response, keyed by IBAN
 * plus name, and hand everything to loadFromFile, which creates the instances. The display fields
 * of an instance are filled lazily by loadInfoIfNeeded on the first getter call. A missing file or
 * a parse failure is logged and gives an empty list.
 */
package controllers.util;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.VopUtil;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.ebics.schema.EbicsHandler;
import de.businesslogics.ebics.schema.EbicsRootParser;
import de.businesslogics.ebics.schema.orders.HVTOrderInfo;
import de.businesslogics.ebics.schema.orders.HVTResponseOrderData;
import de.businesslogics.ebics.schema.types.AccountHolderRole;
import de.businesslogics.ebics.schema.types.AttributedAccount;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.StatusCode;
import de.businesslogics.iban.IbanUtil;

import io.ebean.Expr;
import io.ebean.ExpressionList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import org.xml.sax.SAXException;

/**
 * Utility class to easily load payment information -- no matter which type of data/pain version (currently supported) --
 * from a given DS order
 * 
 *
 */
public final class DsOrderPaymentInfo
{

	/**
	 * Load the given open DS order's payment information into objects from the {@link PaymentHandler} ecosystem
	 * 
	 * @param dsOrder the open order to load
	 * @return a list of loaded objects
	 */
	public static List<DsOrderPaymentInfo> loadForOpenOrder( DsOpenOrder dsOrder )
	{
		// An order with neither file has nothing to load.
		if (dsOrder.getOrderData() == null && dsOrder.getPaymentData() == null)
		{
			return new ArrayList<>( 0 );
		}

		WorkspaceFile workspaceFile;
		// The payment data is read when there is no order data or no handler exists for the
		// order's payment type. If order data exists but has no handler while payment data is
		// null, workspaceFile ends up null and is caught below.
		if (dsOrder.getOrderData() == null || !PaymentHandler.isHandlerPresent( dsOrder.getPmtType() ))
		{
			workspaceFile = dsOrder.getPaymentData();
		}
		else
		{
			workspaceFile = dsOrder.getOrderData();
		}
		if (workspaceFile == null)
		{
			BLLoggerPlay.error( "Missing data file for open EDS order, null in database." );
			return new ArrayList<>( 0 );
		}

		File orderDataFile = WorkspaceFileSystem.getFile( workspaceFile );

		if (!orderDataFile.exists() || !orderDataFile.isFile())
		{
			BLLoggerPlay.error( "Missing data file for open EDS order: " + orderDataFile.getAbsolutePath() );
			return new ArrayList<>();
		}

		// The payment data file is passed twice: once as the file that typeOf compares against,
		// and once as the source of the VOP map.
		return loadFromFile( orderDataFile, typeOf( workspaceFile, dsOrder.getPaymentData(), dsOrder.getPmtType() ),
				dsOrder.getBankUser().getBank(), loadFromHVTResponse( dsOrder.getPaymentData() ) );
	}

	/**
	 * Load the given historical DS order's payment information into objects from the {@link PaymentHandler}
	 * ecosystem
	 * 
	 * @param dsOrder the order to load
	 * @return a list of loaded items
	 */
	public static List<DsOrderPaymentInfo> loadForHistoricalOrder( DsOrderDetails dsOrder )
	{
		if (dsOrder.getDataFile() == null && dsOrder.getPaymentData() == null)
		{
			return new ArrayList<>( 0 );
		}

		WorkspaceFile workspaceFile;
		// The data file is preferred when it exists and a handler is present for the type. It is
		// also used when payment data is absent. Because the guard above excludes the case where
		// both are null, workspaceFile is never null here.
		if (dsOrder.getPaymentData() == null || (dsOrder.getDataFile() != null && PaymentHandler.isHandlerPresent( dsOrder.getPmtType() )))
		{
			workspaceFile = dsOrder.getDataFile();
		}
		else
		{
			workspaceFile = dsOrder.getPaymentData();
		}
		
		File orderDataFile = WorkspaceFileSystem.getFile( workspaceFile );

		if (!orderDataFile.exists() || !orderDataFile.isFile())
		{
			BLLoggerPlay.error( "Missing data file for EDS order: " + orderDataFile.getAbsolutePath() );
			return new ArrayList<>();
		}

		return loadFromFile( orderDataFile, typeOf( workspaceFile, dsOrder.getPaymentData(), dsOrder.getPmtType() ),
				dsOrder.getBank(), loadFromHVTResponse( dsOrder.getPaymentData() ) );
	}

	/** The payment type to read an order's data file with: none for its detail list (HVT), which is read as such. */
	public static PaymentTransferType.PmtType typeOf( WorkspaceFile dataFile, WorkspaceFile detailList, PaymentTransferType.PmtType pmtType )
	{
		// Files are compared by id. For example, a data file with id 7 and a detail list with id 7
		// give null, while a null on either side keeps pmtType.
		return dataFile != null && detailList != null && dataFile.getId().equals( detailList.getId() ) ? null : pmtType;
	}

	/**
	 * Load the given sent order's payment information into objects from the {@link PaymentHandler} ecosystem
	 * 
	 * @param send the order to load
	 * @return a list of loaded items
	 */
	public static List<DsOrderPaymentInfo> loadForSendOrder( Send send )
	{
		if (send.getFile() == null)
		{
			return new ArrayList<>( 0 );
		}

		File orderDataFile = WorkspaceFileSystem.getFile( send.getFile() );

		if (!orderDataFile.exists() || !orderDataFile.isFile())
		{
			BLLoggerPlay.error( "Missing data file for sent order: " + orderDataFile.getAbsolutePath() );
			return new ArrayList<>();
		}

		// Sent orders pass no VOP map, so loadFromFile attaches no VOP info to their payments.
		return loadFromFile( orderDataFile, send.getPmtType(),
				send.getBank(), null );
	}

	/**
	 * Builds VOP info from the order's Recipient entry. When several recipient entries exist, the
	 * last one wins, and within an entry AccountNumber2 overrides AccountNumber.
	 */
	private static VOPInfo getVOPInfo( HVTOrderInfo order )
	{
		List<AttributedAccount> accountInfos = order.getAccountInfos();
		String myName = null;
		String myIban = null;
		for (AttributedAccount accountInfo : accountInfos)
		{
			if (accountInfo.getAccountHolder() != null &&
					accountInfo.getAccountHolder().getRole().equals( AccountHolderRole.Recipient ))
			{
				myName = accountInfo.getAccountHolder().getValue();
				if (accountInfo.getAccountNumber() != null)
				{
					myIban = accountInfo.getAccountNumber().getValue();
				}
				if (accountInfo.getAccountNumber2() != null)
				{
					myIban = accountInfo.getAccountNumber2().getValue();
				}
			}
		}
		// Without both a name and an IBAN, no VOP info is built.
		if (myName == null || myIban == null)
		{
			return null;
		}

		VOPInfo vopInfo = new VOPInfo();
		vopInfo.name = myName;
		vopInfo.iban = myIban;

		List<HVTOrderInfo.MyDescription> list = order.getDescriptions();
		for (HVTOrderInfo.MyDescription description : list)
		{
			// A Comment that names a VopResultCodes constant becomes the result. Any other comment
			// text becomes the comment. Later descriptions overwrite earlier ones.
			if (description.getType().equals( HVTOrderInfo.DescriptionType.Comment ))
				try {
					vopInfo.result = StatusCode.VopResultCodes.valueOf(description.getValue());
				} catch(IllegalArgumentException x) {
					vopInfo.comment = description.getValue();
				}
		}
		// Info without a recognised result code is dropped, even when it carries a comment.
		if (vopInfo.result == null)
		{
			return null;
		}
		
		return vopInfo;
	}

	/**
	 * Load the VOP informations from the VOP received response
	 * 
	 * @param hvtFile the HVT response file to examine
	 * @return IBAN to VOP info mapped informations
	 */
	public static Map<String, VOPInfo> loadFromHVTResponse( WorkspaceFile hvtFile )
	{
		if (hvtFile == null)
		{
			return Collections.emptyMap();
		}
		Map<String, VOPInfo> responseMap = new HashMap<>();
		File file = WorkspaceFileSystem.getFile( hvtFile );

		HVTResponseOrderData hvt = new HVTResponseOrderData( null, null, null );

		// A parse failure is only logged, not rethrown. The loop below still runs over whatever
		// order infos hvt holds.
		try (InputStream orderDataInputStream = EncryptData.getInstance().openInputStream( file ))
		{
			EbicsHandler handler = new EbicsHandler( new EbicsRootParser( null, hvt ) );
			handler.setValidate( false );
			handler.parse( orderDataInputStream, (String) null );
		}
		catch (Exception x)
		{ // SaxException, GeneralSecurityException, IoException...
			BLLoggerPlay.error( "Can not parse HVT response: ", x );
		}

		for (HVTOrderInfo order : hvt.getOrderInfos())
		{
			VOPInfo vopInfo = getVOPInfo( order );
			if (vopInfo != null)
			{
				// The key concatenates IBAN and name, for example "DE12" and "Shop" give
				// "DE12Shop". loadFromFile looks payments up in the same order, as recipient
				// account number followed by recipient.
				String key = vopInfo.iban + vopInfo.name; // track from iban + name!
				if (!responseMap.containsKey( key ))
				{
					responseMap.put( key, vopInfo );
				}
				else
				{
					VOPInfo oldOne = responseMap.get( key );
					// For duplicate keys, the first entry stays unless its result is pending or
					// not applicable. A later definite result therefore replaces a pending one,
					// but a definite result is never replaced.
					if (oldOne.getResult() == null || VopUtil.isPending( oldOne.getResult().name() ) || VopUtil.isNotApplicable( oldOne.getResult().name() ))
					{
						responseMap.put( key, vopInfo );
					}
				}
			}
		}

		return responseMap;
	}

	private static List<DsOrderPaymentInfo> loadFromFile( File file, PaymentTransferType.PmtType pmtType, BankSettings bank,
			Map<String, VOPInfo> vopInfoMap )
	{

		List<DsOrderPaymentInfo> result = new ArrayList<>();

		// The stream is closed by hand in the finally block. An error while closing is only logged
		// and does not discard the result.
		InputStream orderDataInputStream = null;
		try
		{
			orderDataInputStream = EncryptData.getInstance().openInputStream( file );

			// With a handler for the type, the file is read as payment data. Otherwise it is
			// parsed as an HVT detail list.
			if (PaymentHandler.isHandlerPresent( pmtType ))
			{
				List<PaymentHandler<?>> handlerList = PaymentHandler.getHandlers( orderDataInputStream, pmtType,
						bank.getCountryCode() );
				for (PaymentHandler<?> payment : handlerList)
				{
					VOPInfo vopInfo = null;
					if (vopInfoMap != null)
					{
						// Gets null when no HVT entry matches or the map is empty, leaving the
						// payment without VOP info.
						vopInfo = vopInfoMap.get( payment.getRecipientAccountNumber() + payment.getRecipient() ); //track from iban+name!
					}
					result.add( new DsOrderPaymentInfo( payment, bank, vopInfo ) );
				}
			}
			else
			{

				HVTResponseOrderData hvt = new HVTResponseOrderData( null, null, null );

				EbicsHandler handler = new EbicsHandler( new EbicsRootParser( null, hvt ) );
				handler.setValidate( false );
				handler.parse( orderDataInputStream, (String) null );

				for (HVTOrderInfo order : hvt.getOrderInfos())
				{
					// Each HVT order becomes an instance whose VOP info comes from that order's
					// own descriptions.
					result.add( new DsOrderPaymentInfo( order, bank ) );
				}
			}
		}
		catch (PaymentException | IOException  | GeneralSecurityException | SAXException e)
		{
			BLLoggerPlay.error( "Failed to load payment information from DS order file "
					+ file.getAbsolutePath() + "!", e );
			// Instances added before the failure are discarded; the caller gets an empty list.
			return new ArrayList<>( 0 );
		}
		finally
		{
			if (orderDataInputStream != null)
			{
				try
				{
					orderDataInputStream.close();
				}
				catch (IOException e)
				{
					BLLoggerPlay.error( "Failed to close input stream on DS order file "
							+ file.getAbsolutePath() + "!", e );
				}
			}
		}
		return result;
	}

	/**
	 * Looks up one of the bank's accounts by account number, with the bank code and currency as
	 * optional filters. Returns null when nothing matches.
	 */
	public static Account findUnknownAccount( BankSettings bank, String accountNumber, String bankCode, String currency )
	{
		ExpressionList<Account> expression = DB.find(Account.class).where().eq( "bank", bank );

		if (bankCode != null)
		{
			// With a bank code, an account matches by IBAN, provided its BIC equals the code or is
			// unset. It can also match by a German or national account number paired with the same
			// bank code.
			expression.add(
					Expr.or(
							Expr.and(
									Expr.eq( "iban", accountNumber ),
									Expr.or(
											Expr.eq( "bic", bankCode ),
											Expr.isNull( "bic" ) ) ),
							Expr.or(
									Expr.and(
											Expr.eq( "germanAccountNumber", accountNumber ),
											Expr.eq( "germanBankCode", bankCode ) ),
									Expr.and(
											Expr.eq( "nationalAccountNumber", accountNumber ),
											Expr.eq( "nationalBankCode", bankCode ) ) ) ) );
		}
		else
		{
			// Without a bank code, an account matches by IBAN, or by national account number when
			// its national bank code is unset.
			expression.add(
					Expr.or(
							Expr.eq( "iban", accountNumber ),
							Expr.and(
									Expr.and(
											Expr.eq( "nationalAccountNumber", accountNumber ),
											Expr.isNotNull( "nationalAccountNumber" ) ),
									Expr.isNull( "nationalBankCode" ) ) ) );
		}

		if (currency != null)
		{
			// Accounts without a stored currency match any requested currency.
			expression.add( Expr.or( Expr.isNull( "currency" ), Expr.eq( "currency", currency ) ) );
		}

		// Limiting the query to one row makes several matching accounts yield a single result; no
		// ordering is set, so which one is returned is not fixed.
		return expression.setMaxRows( 1 ).findOne();
	}

	/**
	 * Only one of payment and hvtOrder is set, depending on the constructor, and loadInfoIfNeeded
	 * branches on which one it is.
	 */
	private final PaymentHandler<?> payment;
	private final HVTOrderInfo hvtOrder;

	private final BankSettings bank;

	/**
	 * Set once the lazy fields below have been filled, so that loading runs at most once per
	 * instance.
	 */
	private boolean loadedInfo;
	private Account account;
	private String accountName;
	private String recipient;
	private String recipientAccount;
	private VOPInfo vopInfo;
	private BigDecimal amount;
	private String currency;
	private String purpose;
	private Date executionDate;

	private boolean isSalaryPayment = false;

	/**
	 * Used for handler-read payments. vopInfo comes from the response map lookup and may be null.
	 */
	private DsOrderPaymentInfo( PaymentHandler<?> payment, BankSettings bank, VOPInfo vopInfo )
	{
		this.payment = payment;
		this.bank = bank;
		this.hvtOrder = null;

		this.vopInfo = vopInfo;

	}

	/**
	 * Used for HVT detail entries. The VOP info is derived from the order itself instead of from a
	 * response map.
	 */
	private DsOrderPaymentInfo( HVTOrderInfo order, BankSettings bank )
	{
		this.payment = null;
		this.bank = bank;
		this.hvtOrder = order;

		this.vopInfo = getVOPInfo( order );
	}

	public PaymentHandler<?> getPayment( )
	{
		return payment;
	}

	public HVTOrderInfo getHvtOrder( )
	{
		return hvtOrder;
	}

	public Account getAccount( )
	{
		loadInfoIfNeeded();
		return account;
	}

	public String getAccountName( )
	{
		loadInfoIfNeeded();
		return accountName;
	}

	public String getRecipient( )
	{
		loadInfoIfNeeded();
		return recipient;
	}

	public String getRecipientAccount( )
	{
		loadInfoIfNeeded();
		return recipientAccount;
	}

	public BigDecimal getAmount( )
	{
		loadInfoIfNeeded();
		return amount;
	}

	public String getCurrency( )
	{
		loadInfoIfNeeded();
		return currency;
	}

	public String getPurpose( )
	{
		loadInfoIfNeeded();
		return purpose;
	}

	public Date getExecutionDate( )
	{
		loadInfoIfNeeded();
		return executionDate;
	}

	public boolean isSalaryPayment( )
	{
		loadInfoIfNeeded();
		return isSalaryPayment;
	}

	/**
	 * Unlike the other getters, this does not trigger loading, because vopInfo is fixed in the
	 * constructor.
	 */
	public StatusCode.VopResultCodes getResult( )
	{
		if (vopInfo != null)
		{
			return vopInfo.result;
		}
		return null;
	}

	public String getTooltip( )
	{
		if (vopInfo != null)
		{
			return vopInfo.comment;
		}
		return null;
	}

	private void loadInfoIfNeeded( )
	{
		if (loadedInfo)
		{
			return;
		}

		if (payment != null)
		{
			// Pain Format
			account = payment.getOriginatorAccount( bank );
			accountName = payment.getAccountRepresentation( account );
			recipient = payment.getRecipient();
			amount = payment.getAmount();
			currency = payment.getCurrencyCode();
			purpose = payment.getPurpose();
			executionDate = payment.getExecutionDate();
			isSalaryPayment = payment.isSalaryPayment();

			// recipientAccount is set only for SEPAPaymentData and stays null for any other
			// payment object.
			if (payment.getPayment() != null)
			{
				Object paymentObject = payment.getPayment();
				if (paymentObject instanceof SEPAPaymentData)
				{
					recipientAccount = IbanUtil.formatIBAN( ((SEPAPaymentData) paymentObject).getRecipientIban() );
				}
			}

		}
		else if (hvtOrder != null)
		{
			// Traditional Ebics Format, amount and bank related information are optional...

			for (AttributedAccount acc : hvtOrder.getAccountInfos())
			{
				// Account entries without a holder are skipped. When several Originator entries
				// qualify, the last one overwrites account and accountName.
				if (acc.getAccountHolder() != null)
				{
					if (acc.getAccountHolder().getRole() == AccountHolderRole.Originator)
					{

						String accountNumber1 = acc.getAccountNumber() != null ? acc.getAccountNumber().getValue() : null;
						String accountNumber2 = acc.getAccountNumber2() != null ? acc.getAccountNumber2().getValue() : null;

						if (accountNumber1 == null && accountNumber2 == null)
						{
							continue;
						}

						String bankCode1 = acc.getBankCode() != null ? acc.getBankCode().getValue() : null;
						String bankCode2 = acc.getBankCode2() != null ? acc.getBankCode2().getValue() : null;
						String accountCurrency = acc.getCurrency() != null ? acc.getCurrency().getCurrencyCode() : null;

						// Tries the first number with the first bank code, then falls back to the
						// second number with the second bank code.
						Account accountVO = accountNumber1 != null ? findUnknownAccount( bank, accountNumber1, bankCode1, accountCurrency ) : null;
						if (accountVO == null && accountNumber2 != null)
						{
							accountVO = findUnknownAccount( bank, accountNumber2, bankCode2, accountCurrency );
						}

						if (accountVO != null)
						{
							account = accountVO;
							accountName = Account.getDefaultDisplayName( accountVO );
						}
						else
						{
							account = null;

							// The fallback name is the first available bank code, a slash, then
							// the first available number. For example, bank code 1 null, bank code
							// 2 "XYZ" and number 1 "123" give "XYZ/123"; with no bank code at all
							// it is just the number.
							String accName = "";

							if (bankCode1 != null)
							{
								accName += bankCode1 + "/";
							}
							else if (bankCode2 != null)
							{
								accName += bankCode2 + "/";
							}

							if (accountNumber1 != null)
							{
								accName += accountNumber1;
							}
							else
							{
								accName += accountNumber2;
							}

							accountName = accName;
						}
					}

					else if (acc.getAccountHolder().getRole() == AccountHolderRole.Recipient)
					{
						this.recipient = acc.getAccountHolder().getValue();
						// Unlike getVOPInfo, this prefers AccountNumber over AccountNumber2.
						this.recipientAccount = acc.getAccountNumber() != null ? acc.getAccountNumber().getValue()
								: acc.getAccountNumber2() != null ? acc.getAccountNumber2().getValue() : null;
					}
				}
			}

			// Without an amount, both amount and currency stay null. With an amount but no
			// currency, the currency defaults to EUR.
			if (hvtOrder.getAmount() != null)
			{
				amount = hvtOrder.getAmount().getValue();
				if (hvtOrder.getAmount().getCurrency() != null)
				{
					currency = hvtOrder.getAmount().getCurrency().getCurrencyCode();
				}
				else
				{
					currency = "EUR"; // Hardcode EUR!
				}
			}

			// Only the first Purpose description is used.
			for (HVTOrderInfo.MyDescription description : hvtOrder.getDescriptions())
			{
				if (description.getType() == HVTOrderInfo.DescriptionType.Purpose)
				{
					purpose = description.getValue();
					break;
				}
			}

			if (hvtOrder.getExecutionDate() != null)
			{
				executionDate = hvtOrder.getExecutionDate().getDate();
			}

		}
		// Set after either branch, so every later getter returns the cached values.
		loadedInfo = true;
	}

	/**
	 * Holds one recipient's VOP outcome. Its package-private fields are filled by getVOPInfo.
	 */
	public static class VOPInfo
	{
		String name;
		String iban;
		StatusCode.VopResultCodes result;
		String comment;

		public VOPInfo( )
		{
		}

		public String getComment( )
		{
			return comment;
		}

		public String getIban( )
		{
			return iban;
		}

		public String getName( )
		{
			return name;
		}

		public StatusCode.VopResultCodes getResult( )
		{
			return result;
		}

	}
}
