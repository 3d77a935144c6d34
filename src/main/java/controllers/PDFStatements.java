package controllers;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmPdfStatement;
import de.businesslogics.banking.database.vo.PdfStatementsFilter;
import de.businesslogics.format.PdfDocumentType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import play.i18n.Messages;
import play.libs.Scala;
import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * PDF statements delivered by the banks: the document types their list is filtered by and the
 * description of an active filter.
 */
public class PDFStatements {

    private PDFStatements() {
    }

    /**
     * The document types as select options (the type's name and its description in the locale's
     * language), after an empty option that filters by no type.
     */
    public static Seq<Tuple2<String, String>> getTypes(Locale locale) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        result.add(Scala.Tuple("", ""));
        for (CmPdfStatement.Type type : CmPdfStatement.Type.values()) {
            result.add(Scala.Tuple(type.name(), PdfDocumentType.getDescription(type.name(), locale)));
        }
        return Scala.toSeq(result);
    }

    /**
     * The active parts of the statement filter as one line: bank, account, document type and
     * statement date, separated by commas. An account that no longer exists is left out.
     */
    public static String getFilterDescription(PdfStatementsFilter filter, Messages messages) {
        Locale locale = messages.lang().locale();
        StringBuilder result = new StringBuilder();
        if (filter.getBank() != null) {
            result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
        }
        if (filter.getAccountId() != null) {
            Account account = Account.findById(filter.getAccountId());
            if (account != null) {
                if (!result.isEmpty()) {
                    result.append(", ");
                }
                result.append(messages.at("payment.filter.description.account", Account.getDefaultDisplayName(account)));
            }
        }
        if (filter.getType() != null) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            result.append(BankingApiMessages.getString(locale, "GeneralMessages.type")).append(": ")
                    .append(PdfDocumentType.getDescription(filter.getType().name(), locale));
        }
        if ((filter.getDateComparator() != null) && (filter.getFromDate() != null)) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            result.append(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }
        return result.toString();
    }
}
