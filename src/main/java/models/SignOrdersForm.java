/*
 * Fills the form for signing bank orders and offers helpers for that page. fillForm sorts the
 * orders by payment type, splits their combined request string into pieces, and decides for each
 * order whether VoP starts ticked. The other static methods choose VoP or plain order codes by
 * protocol version and build an HTML tooltip about a recipient's last VoP check.
 */
package models;

import controllers.util.BankOrder;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.VopUtil;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.transfer.api.SendUtil;
import de.businesslogics.iban.IbanUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import models.payments.PaymentUtils;

import play.i18n.Messages;

public class SignOrdersForm extends PasswordForm {

	public List<String> bankOrdersStrings = new ArrayList<>();
	public String requestString = null;
	public List<String> additionalInfos = new ArrayList<>();
	/**
	 * fillForm adds one entry per order, in the sorted order, so index i belongs to the i-th
	 * sorted order.
	 */
	public List<Boolean> useVop = new ArrayList<>();

	public static SignOrdersForm fillForm(User user, List<BankOrderWithPayments> bankOrders) {
		bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);

		String bankOrdersString = BankOrder.getRequestStringForBankOrders(bankOrders);
		SignOrdersForm form = new SignOrdersForm();
		// The lookbehind splits right after each ")" and keeps it, so "A(x)B(y)" becomes "A(x)"
		// and "B(y)". The resulting list has a fixed size.
		form.bankOrdersStrings = Arrays.asList(bankOrdersString.split("(?<=\\))"));
		// One empty info per request piece, in a resizable list whose length matches
		// bankOrdersStrings.
		form.additionalInfos = new ArrayList<>(Collections.nCopies(form.bankOrdersStrings.size(), ""));		

		List<PaymentTransferType.PmtType> vopTypes = PaymentUtils.getSupportedVopPaymentTypes(true);
		
		for (BankOrderWithPayments bankOrderWithPayments : bankOrders) {
			BankOrder order = bankOrderWithPayments.getBankOrder();
			BankSettings bank = order.getBank();
			PaymentTransferType.PmtType pmtType = order.getPmtType();
			// VoP is allowed only when the bank has VoP switched on, the payment type is known and
			// supported, and the user holds VoP permission for it.
			boolean vopAllowed = (bank.isVopActivated() && pmtType != null && vopTypes.contains(pmtType)
					&& VopUtil.hasVopPermission(user, bank, pmtType));
			// Mandatory when the bank requires VoP for an order with a single payment, or when the
			// user lacks permission to send that type without VoP.
			boolean vopMandatory = (bank.isVopMandatory() && order.getPayments().size() == 1) 
					|| (pmtType != null && !VopUtil.hasNonVopPermission(user, bank, pmtType));
			// Never preset unless allowed. For example, allowed but not mandatory with the user
			// default off gives false.
			boolean vopPreset = vopAllowed && (vopMandatory || SendUtil.useVopByDefault(user) );
			form.useVop.add(vopPreset);
		}

		return form;
	}

	public static String getOrderTypeOrBtfWithVOP(BankSettings bank, PaymentTransferType.PmtType pmtType) {
		// Banks on protocol H005 or newer get a BTF code; older ones get an order type.
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()))
			return SendParameters.getBTFVop(bank, pmtType);
		else
			return SendParameters.getOrderTypeVop(bank, pmtType);
	}

	public static String getOrderTypeOrBtfWithoutVOP(BankSettings bank, PaymentTransferType.PmtType pmtType) {
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()))
			return SendParameters.getBTF(bank, pmtType);
		else
			return SendParameters.getOrderType(bank, pmtType);
	}
	
	public static String getVopResultTooltip(PaymentRecipient recipient, Messages messages, boolean showIban) {
		// A null recipient or one never checked gets the single "no VoP" message.
		if (recipient == null || recipient.getVopDate() == null) {
			return messages.at("signorder.vopInfo.noVop");
		} else {
			// Each section is separated from the one before it by "<br>", so the tooltip is HTML.
			StringBuilder result = new StringBuilder();
			if (showIban) {
				result.append(IbanUtil.formatIBAN(recipient.getAccountNumber()));
			}
			if (recipient.getVopDate() != null) {
				if (!result.isEmpty()) {
					result.append("<br>");
				}
				result.append(messages.at("signorder.vopInfo.lastVopCheck")).append("<br>").append(DateFormat.getDateInstance(DateFormat.MEDIUM, messages.lang().locale()).format(recipient.getVopDate()));
			}
			if (recipient.getVopResult() != null) {
				if (!result.isEmpty()) {
					result.append("<br>");
				}
				result.append(messages.at("signorder.vopInfo.lastVopResult")).append("<br>").append(Util.getShortVopResultDescription(recipient.getVopResult(), messages.lang().locale()));
			}
			// The returned name appears only for close-match results, and it is escaped before
			// being joined into the HTML.
			if (VopUtil.isCloseMatch(recipient.getVopResult()) && recipient.getVopName() != null) {
				if (!result.isEmpty()) {
					result.append("<br>");
				}
				result.append(messages.at("signorder.vopInfo.lastVopName")).append("<br>").append(escapeHtml(recipient.getVopName()));
			}
			return result.toString();
		}
	}

	private static String escapeHtml(String text) {
		// Replaces the five HTML-special characters with entities and copies everything else, so
		// "A&B" becomes "A&amp;B"; text must be non-null.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
