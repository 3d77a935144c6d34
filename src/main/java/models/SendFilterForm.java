/*
 * Moves filter settings for sent orders between a stored SendFilter and the flat fields of a Play
 * form, in both directions. The constructor reads a SendFilter into the fields, turning comparator
 * enums into ordinals and state enums into their names. validate goes the other way: it resolves
 * bank and account against the filter's user, parses names back into enums, turns half-filled date
 * and amount ranges into one-sided comparisons, and adds field errors to the returned form. The ds
 * flag picks DsOrderDetails states over SendFilter send states. getAccountsSeq separately builds
 * the account choice lists, one per bank id.
 */
package models;

import controllers.branding.Branding;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.SendFilter;
import de.businesslogics.banking.database.vo.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import models.payments.PaymentUtils;

import play.data.Form;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public final class SendFilterForm
{
	/**
	 * Bank id; validate treats null or any negative value as no bank filter.
	 */
	public Integer bank;
	public Integer account;
	/**
	 * Comparator fields hold enum ordinals; validate stores 0 when one is null.
	 */
	public Integer orderTypeComparator;
	public String orderType;
	public Integer orderNumberComparator;
	public String orderNumber;
	public Integer stateComparator;
	public String state;
	public Integer dateComparator;
	public Date dateFrom;
	public Date dateTo;
	public Integer amountComparator;
	public Boolean isSigned;
	public String sender;
	public Integer senderComparator;
	public BigDecimal amountFrom;
	public BigDecimal amountTo;
	public String filterPmtType;
	/**
	 * Written only by validate, as the parsed form of filterPmtType; the constructor does not fill
	 * it.
	 */
	PaymentTransferType.PmtType pmtType;
	public Integer filterPmtTypeComparator;

	/**
	 * Loads the user's accounts and sorts them by bank display name, then by account name. bankIds
	 * must not be empty, and every account's bank id must be one of its keys, or the lookup below
	 * returns null. Each value is turned into a Scala Seq so the templates can render it.
	 */
	public static Map<String, Seq<Tuple2<String, String>>> getAccountsSeq(String username, List<String> bankIds)
	{
		List<Account> accounts = PaymentUtils.getAccounts(username, null, null, null, true);
		accounts.sort((a1, a2) -> {
			int b = a1.getBank().getDisplayName().compareTo(a2.getBank().getDisplayName());
			if (b != 0)
			{
				return b;
			}
			return a1.getName().compareTo(a2.getName());
		});

		Map<String, List<Tuple2<String, String>>> result = new HashMap<>();
		for (String id : bankIds)
		{
			List<Tuple2<String, String>> list = new ArrayList<>();
			// Each list opens with a "-1" entry with an empty label; validate reads a negative
			// account id as no account filter.
			list.add(Scala.Tuple("-1", ""));
			result.put(id, list);
		}

		// every account goes into the list of the first bank id as well as into the list of its own bank
		List<Tuple2<String, String>> list = result.get(bankIds.get(0));
		for (Account account : accounts)
		{
			String displayName = Account.getDefaultDisplayName(account);
			displayName += Branding.getBranding().getAccountSuffix(account);
			Tuple2<String, String> tuple = Scala.Tuple(String.valueOf(account.getId()), Utils.addZWNJ(displayName));
			list.add(tuple);
			result.get(String.valueOf(account.getBank().getBankId())).add(tuple);
		}
		// Keys stay the bank ids as strings, so the view can find a bank's list by its id.
		return result.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Scala.toSeq(e.getValue())));
	}


	public SendFilterForm()
	{
	}

	/**
	 * Bank and account are copied only if they still resolve for the filter's own user. The
	 * account is also dropped when it belongs to a bank other than the filter's bank, so a stale
	 * pairing is never shown.
	 */
	public SendFilterForm(SendFilter sendFilter, boolean ds)
	{
		User user = sendFilter.getUser();
		if (sendFilter.getBank() != null)
		{
			BankSettings b = BankSettings.getByIdAndUser(sendFilter.getBank().getBankId(), user);
			if (b != null)
			{
				bank = b.getBankId();
			}
		}
		if (sendFilter.getAccount() != null)
		{
			Account a = Account.findAccountByIdAndUser(sendFilter.getAccount().getId(), user);
			if (a != null && (sendFilter.getBank() == null || a.getBank().equals(sendFilter.getBank())))
			{
				account = a.getId();
			}
		}

		if (sendFilter.getPmtTypeComparator() != null)
		{
			filterPmtTypeComparator = sendFilter.getPmtTypeComparator().ordinal();
		}
		if (sendFilter.getPmtType() != null)
		{
			filterPmtType = sendFilter.getPmtType().name();
		}

		if (sendFilter.getOrderTypeComparator() != null)
		{
			orderTypeComparator = sendFilter.getOrderTypeComparator().ordinal();
		}
		orderType = sendFilter.getOrderType();

		if (sendFilter.getOrderNumberComparator() != null)
		{
			orderNumberComparator = sendFilter.getOrderNumberComparator().ordinal();
		}
		orderNumber = sendFilter.getOrderNumber();

		// In ds mode the state comes from the DS state, and the state comparator is left null.
		if (ds)
		{
			if (sendFilter.getDsState() != null)
			{
				state = sendFilter.getDsState().name();
			}
		}
		else
		{
			if (sendFilter.getOrderStateComparator() != null)
			{
				stateComparator = sendFilter.getOrderStateComparator().ordinal();
			}
			if (sendFilter.getSendState() != null)
			{
				state = sendFilter.getSendState().name();
			}
		}

		// A negative index means no date comparator; null makes the form show none.
		dateComparator = sendFilter.getDateComparatorIndex();
		if (dateComparator < 0)
		{
			dateComparator = null;
		}
		dateFrom = sendFilter.getFromDate();
		dateTo = sendFilter.getToDate();

		// Without an amount comparator both bounds are cleared, so the form shows no stray
		// amounts.
		amountComparator = sendFilter.getAmountComparatorIndex();
		if (amountComparator < 0)
		{
			amountComparator = null;
			amountFrom = null;
			amountTo = null;
		}
		else
		{
			amountFrom = sendFilter.getFromAmount();
			amountTo = sendFilter.getToAmount();
		}

		isSigned = sendFilter.getDsOverviewSigned();
		sender = sendFilter.getSender();
		if (sendFilter.getSenderComparator() != null)
		{
			senderComparator = sendFilter.getSenderComparator().ordinal();
		}
	}


	/**
	 * Writes every field into sendFilter, even after an error has been added to the form, so a
	 * failed call can leave the filter partly updated. Callers should check the returned form,
	 * which carries all the errors.
	 */
	public Form<SendFilterForm> validate(Form<SendFilterForm> form, SendFilter sendFilter, boolean ds)
	{
		User user = sendFilter.getUser();
		if (bank == null || bank < 0)
		{
			sendFilter.setBank(null);
		}
		else
		{
			BankSettings b = BankSettings.getByIdAndUser(bank, user);
			if (b != null)
			{
				sendFilter.setBank(b);
			}
			else
			{
				form = form.withError("bank", "error.invalid");
			}
		}
		// The bank is handled first because the account check compares against the bank just set
		// on sendFilter.
		if (account == null || account < 0)
		{
			sendFilter.setAccount(null);
		}
		else
		{
			Account a = Account.findAccountByIdAndUser(account, user);
			if (a != null)
			{
				if (sendFilter.getBank() == null || a.getBank().equals(sendFilter.getBank()))
				{
					sendFilter.setAccount(a);
				}
				else
				{
					form = form.withError("account", "sendfilterform.error.accountbankmatch");
				}
			}
			else
			{
				form = form.withError("account", "error.invalid");
			}
		}

		if (filterPmtTypeComparator != null)
		{
			sendFilter.setPmtTypeComparator(filterPmtTypeComparator);
		}
		else
		{
			sendFilter.setPmtTypeComparator(0);
		}
		if (filterPmtType == null || filterPmtType.isEmpty())
		{
			sendFilter.setPmtType(null);
		}
		else
		{
			try
			{
				// valueOf throws IllegalArgumentException for an unknown name. The catch then adds
				// an error, and the filter keeps its previous payment type.
				pmtType = PaymentTransferType.PmtType.valueOf(filterPmtType);
				sendFilter.setPmtType(pmtType);
			}
			catch (java.lang.IllegalArgumentException e)
			{
				form = form.withError("filterPmtType", "error.invalid");
			}
		}

		if (orderTypeComparator != null)
		{
			sendFilter.setOrderTypeComparator(orderTypeComparator);
		}
		else
		{
			sendFilter.setOrderTypeComparator(0);
		}
		sendFilter.setOrderType(orderType);

		if (orderNumberComparator != null)
		{
			sendFilter.setOrderNumberComparator(orderNumberComparator);
		}
		else
		{
			sendFilter.setOrderNumberComparator(0);
		}
		sendFilter.setOrderNumber(orderNumber);

		// An empty state clears the state filter; outside ds mode it also resets the comparator to
		// index 0.
		if (state == null || state.isEmpty())
		{
			if (ds)
			{
				sendFilter.setDsState(null);
			}
			else
			{
				sendFilter.setOrderStateComparator(0);
				sendFilter.setSendState(null);
			}
		}
		else
		{
			try
			{
				if (ds)
				{
					DsOrderDetails.State s = DsOrderDetails.State.valueOf(state);
					sendFilter.setDsState(s);
				}
				else
				{
					if (stateComparator != null)
					{
						sendFilter.setOrderStateComparator(stateComparator);
					}
					else
					{
						sendFilter.setOrderStateComparator(0);
					}

					// The comparator is set before parsing, so a bad state name still changes the
					// comparator while the old send state stays.
					SendFilter.State s = SendFilter.State.valueOf(state);
					sendFilter.setSendState(s);
				}
			}
			catch (java.lang.IllegalArgumentException e)
			{
				form = form.withError("state", "error.invalid");
			}
		}

		// The form's date fields are cleared too, so the re-rendered form matches the stored
		// filter.
		if (dateComparator == null || dateComparator < 0)
		{
			sendFilter.setDateComparator(null);
			sendFilter.setFromDate(null);
			sendFilter.setToDate(null);
			dateFrom = null;
			dateTo = null;
		}
		else
		{
			sendFilter.setDateComparatorIndex(dateComparator);
			// BETWEEN with neither bound set drops the date filter entirely.
			if (sendFilter.getDateComparator() == FilterComparator.Date.BETWEEN)
			{
				if (dateFrom == null && dateTo == null)
				{
					sendFilter.setFromDate(null);
					sendFilter.setToDate(null);
					sendFilter.setDateComparator(null);
				}
				else
				{
					if (dateFrom == null)
					{
						sendFilter.setFromDate(null);
					}
					else
					{
						sendFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
					}

					// a range with only one bound becomes a one-sided comparison
					if (dateTo == null)
					{
						sendFilter.setDateComparator(FilterComparator.Date.GREATER);
						sendFilter.setToDate(null);
					}
					else if (dateFrom == null)
					{
						sendFilter.setDateComparator(FilterComparator.Date.LESS);
						sendFilter.setFromDate(new java.sql.Date(dateTo.getTime()));
						sendFilter.setToDate(null);
					}
					else
					{
						sendFilter.setToDate(new java.sql.Date(dateTo.getTime()));
					}
				}
			}
			else
			{
				// Every other date comparator compares against dateFrom alone, so a missing
				// dateFrom is an error and any dateTo is discarded.
				if (dateFrom == null)
				{
					form = form.withError("dateFrom", "error.invalid");
					sendFilter.setFromDate(null);
				}
				else
				{
					sendFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
				}
				sendFilter.setToDate(null);
			}
		}

		// With no comparator, or with both bounds empty, the amount filter is cleared completely.
		if (amountComparator == null || (amountFrom == null && amountTo == null))
		{
			sendFilter.setAmountComparator(null);
			sendFilter.setFromAmount(null);
			sendFilter.setToAmount(null);
		}
		else
		{
			sendFilter.setAmountComparatorIndex(amountComparator);
			// An index that maps to no amount comparator leaves it null and flags the field.
			if (sendFilter.getAmountComparator() == null)
			{
				form = form.withError("amountComparator", "error.invalid");
			}
			// Half-open ranges collapse as with dates: BETWEEN with amountFrom empty and amountTo
			// 100 becomes LESS with a from amount of 100.
			if (sendFilter.getAmountComparator() == FilterComparator.Amount.BETWEEN)
			{
				if (amountFrom == null)
				{
					sendFilter.setFromAmount(amountTo);
					sendFilter.setToAmount(null);
					sendFilter.setAmountComparator(FilterComparator.Amount.LESS);
				}
				else if (amountTo == null)
				{
					sendFilter.setFromAmount(amountFrom);
					sendFilter.setToAmount(null);
					sendFilter.setAmountComparator(FilterComparator.Amount.GREATER);
				}
				else
				{
					sendFilter.setFromAmount(amountFrom);
					sendFilter.setToAmount(amountTo);
				}
			}
			else
			{
				// Other comparators use only amountFrom; without it the comparator is dropped, and
				// amountTo is never stored.
				if (amountFrom == null)
				{
					sendFilter.setAmountComparator(null);
				}
				sendFilter.setFromAmount(amountFrom);
				sendFilter.setToAmount(null);
			}
		}

		// Copied as given, so null passes through unchanged.
		sendFilter.setDsOverviewSigned(isSigned);
		sendFilter.setSender(sender);
		if (senderComparator != null)
		{
			sendFilter.setSenderComparator(senderComparator);
		}
		else
		{
			sendFilter.setSenderComparator(0);
		}

		return form;
	}
}
