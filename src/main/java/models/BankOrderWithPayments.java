package models;

import controllers.util.BankOrder;

import de.businesslogics.banking.database.vo.OpenPayment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A bank order together with the open payments it was made from; orders of files have none.
 */
public class BankOrderWithPayments {

	private final BankOrder bankOrder;
	private final List<OpenPayment> openPayments;

	/**
	 * @param openPayments the open payments in the order of the order data; null for orders of files
	 */
	public BankOrderWithPayments(BankOrder bankOrder, List<OpenPayment> openPayments) {
		this.bankOrder = bankOrder;
		this.openPayments = openPayments;
	}

	/**
	 * The orders of the map with their open payments, sorted by payment type.
	 */
	public static List<BankOrderWithPayments> getListFromMap(Map<BankOrder, List<OpenPayment>> bankOrders) {
		List<BankOrderWithPayments> result = new ArrayList<>();
		for (Map.Entry<BankOrder, List<OpenPayment>> entry : bankOrders.entrySet()) {
			result.add(new BankOrderWithPayments(entry.getKey(), entry.getValue()));
		}
		return sortByPmtType(result);
	}

	/**
	 * A new list of the orders sorted by payment type, orders without one last; the sort is stable, so orders of
	 * the same type keep their order. Sorting an already sorted list gives the same order.
	 */
	public static List<BankOrderWithPayments> sortByPmtType(List<BankOrderWithPayments> bankOrders) {
		List<BankOrderWithPayments> result = new ArrayList<>(bankOrders);
		result.sort(Comparator.comparing(bo -> bo.getBankOrder().getPmtType(),
				Comparator.nullsLast(Comparator.naturalOrder())));
		return result;
	}

	public BankOrder getBankOrder() {
		return bankOrder;
	}

	/**
	 * The open payments the order was made from; null or empty for orders of files.
	 */
	public List<OpenPayment> getOpenPayments() {
		return openPayments;
	}

	/**
	 * The string form of the order.
	 */
	@Override
	public String toString() {
		return bankOrder.toString();
	}
}
