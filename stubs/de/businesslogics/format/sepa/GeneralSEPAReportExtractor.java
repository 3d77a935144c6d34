/**
 * Stand-in for the maker's banking library: reads the rejections of a SEPA status report
 * (pain.002, any version): a rejected message, rejected payment information blocks and rejected
 * transactions.
 */
package de.businesslogics.format.sepa;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class GeneralSEPAReportExtractor {

    private GeneralSEPAReportExtractor() {
    }

    public static List<RejectedSEPAOrder> getRejectedOrders(InputStream in) throws IOException, SAXException {
        Element root = GeneralSEPAExtractor.parse(in).getDocumentElement();
        Element report = GeneralSEPAExtractor.child(root, "CstmrPmtStsRpt");
        if (report == null)
            throw new SAXException("Not a pain.002 status report");
        List<RejectedSEPAOrder> result = new ArrayList<>();
        Element group = GeneralSEPAExtractor.child(report, "OrgnlGrpInfAndSts");
        String messageId = GeneralSEPAExtractor.text(group, "OrgnlMsgId");
        String groupStatus = GeneralSEPAExtractor.text(group, "GrpSts");
        if (isRejected(groupStatus)) {
            RejectedSEPAOrder order = new RejectedSEPAOrder();
            order.setLevel(messageId, null, null);
            reason(order, groupStatus, GeneralSEPAExtractor.child(group, "StsRsnInf"));
            result.add(order);
        }
        for (Element pmtInf : GeneralSEPAExtractor.children(report, "OrgnlPmtInfAndSts")) {
            String pmtInfId = GeneralSEPAExtractor.text(pmtInf, "OrgnlPmtInfId");
            String pmtStatus = GeneralSEPAExtractor.text(pmtInf, "PmtInfSts");
            if (isRejected(pmtStatus)) {
                RejectedSEPAOrder order = new RejectedSEPAOrder();
                order.setLevel(messageId, pmtInfId, null);
                reason(order, pmtStatus, GeneralSEPAExtractor.child(pmtInf, "StsRsnInf"));
                result.add(order);
            }
            for (Element tx : GeneralSEPAExtractor.children(pmtInf, "TxInfAndSts")) {
                String txStatus = GeneralSEPAExtractor.text(tx, "TxSts");
                if (!isRejected(txStatus) && !(txStatus == null && isRejected(pmtStatus)))
                    continue;
                RejectedSEPAOrder order = new RejectedSEPAOrder();
                order.setLevel(messageId, pmtInfId, GeneralSEPAExtractor.text(tx, "OrgnlEndToEndId"));
                reason(order, txStatus == null ? pmtStatus : txStatus, GeneralSEPAExtractor.child(tx, "StsRsnInf"));
                transaction(order, GeneralSEPAExtractor.child(tx, "OrgnlTxRef"));
                result.add(order);
            }
        }
        return result;
    }

    private static boolean isRejected(String status) {
        return "RJCT".equals(status);
    }

    private static void reason(RejectedSEPAOrder order, String status, Element info) {
        String code = GeneralSEPAExtractor.text(info, "Rsn", "Cd");
        if (code == null)
            code = GeneralSEPAExtractor.text(info, "Rsn", "Prtry");
        StringBuilder additional = new StringBuilder();
        for (Element line : GeneralSEPAExtractor.children(info, "AddtlInf")) {
            if (additional.length() > 0)
                additional.append(' ');
            additional.append(line.getTextContent().trim());
        }
        order.setReason(status, code, additional.length() == 0 ? null : additional.toString());
    }

    private static void transaction(RejectedSEPAOrder order, Element ref) {
        if (ref == null)
            return;
        Element amount = GeneralSEPAExtractor.child(GeneralSEPAExtractor.child(ref, "Amt"), "InstdAmt");
        BigDecimal value = null;
        String currency = null;
        if (amount != null) {
            try {
                value = new BigDecimal(amount.getTextContent().trim());
            } catch (NumberFormatException e) {
                value = null;
            }
            currency = amount.getAttribute("Ccy");
        }
        boolean debit = GeneralSEPAExtractor.child(ref, "MndtRltdInf") != null;
        String party = debit ? "Dbtr" : "Cdtr";
        String account = GeneralSEPAExtractor.text(ref, party + "Acct", "Id", "IBAN");
        if (account == null)
            account = GeneralSEPAExtractor.text(ref, party + "Acct", "Id", "Othr", "Id");
        order.setTransaction(value, currency, GeneralSEPAExtractor.text(ref, party, "Nm"), account);
    }
}
