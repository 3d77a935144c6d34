package models;

import controllers.util.BankOrder;

import java.util.List;

import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * A bank order of an uploaded file that several banks of the user can take, with the bank chosen to send it.
 */
public class BankOrderWithFileAndPossibleBanks {

	public BankOrder bankOrder;
	public String fileName;
	/** The banks that can take the file, as pairs of bank id and name for a select field. */
	public Seq<Tuple2<String, String>> possibleBanks;
	public Integer selectedBankId;

	/**
	 * The chosen bank is the one of the order until another is chosen.
	 *
	 * @param possibleBanks the banks as pairs of bank id and name; may be null
	 */
	public BankOrderWithFileAndPossibleBanks(BankOrder bankOrder, String fileName,
			List<Tuple2<String, String>> possibleBanks) {
		this.bankOrder = bankOrder;
		this.fileName = fileName;
		this.possibleBanks = possibleBanks == null ? null : Scala.toSeq(possibleBanks);
		this.selectedBankId = bankOrder.getBank().getBankId();
	}
}
