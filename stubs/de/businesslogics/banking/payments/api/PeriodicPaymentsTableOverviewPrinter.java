/** Stand-in for the maker's banking library: prints an overview of standing orders as a PDF file. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;

public class PeriodicPaymentsTableOverviewPrinter extends PaymentTable<PeriodicPayment> {

    private final User user;
    private final BLLogger logger;
    private final boolean printLogo;

    public PeriodicPaymentsTableOverviewPrinter(User user, Locale locale, BLLogger logger, boolean printLogo) {
        super(locale, Util.displaySalaries(user), true);
        this.user = user;
        this.logger = logger;
        this.printLogo = printLogo;
    }

    /** @return the PDF file (not encrypted) in the workspace's temporary files */
    public File print(List<PeriodicPayment> payments) throws PDFException, IOException, GeneralSecurityException {
        File file = printPdf("GeneralMessages.periodicPayments", payments);
        if (logger != null) {
            logger.info("Printed " + payments.size() + " payments for " + user.getName() + (printLogo ? " with logo" : ""));
        }
        return file;
    }
}
