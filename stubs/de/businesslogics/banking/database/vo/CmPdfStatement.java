/** Stand-in for the maker's banking library: a PDF account statement, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import de.businesslogics.banking.api.WorkspaceFileSystem;
import io.ebean.DB;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_pdf_statement")
public class CmPdfStatement {

    /** The kind of document, as the bank names it. */
    public enum Type {
        STATEMENT, CLOSING, INTEREST, FEES, CREDIT_CARD, SECURITIES, OTHER
    }

    /**
     * Stores a PDF document fetched from the bank as a PDF statement of the bank's account its name gives,
     * {@code <IBAN>_<statement date yyyyMMdd>_<statement number>[_<type>].pdf} (type STATEMENT unless named), with a
     * copy of the document; one stored already for that account, date, number and type is kept and returned; null if the
     * name gives no account of the bank.
     */
    public static CmPdfStatement store(BankSettings bank, File pdf, String fileName, User user) throws IOException {
        String[] parts = fileName.replaceFirst("(?i)\\.pdf$", "").split("_");
        Account account = parts.length < 3 ? null : Account.findAccountByIban(bank, parts[0], null);
        if (account == null) {
            return null;
        }
        CmPdfStatement statement = new CmPdfStatement();
        try {
            statement.statementDate = new SimpleDateFormat("yyyyMMdd").parse(parts[1]);
            statement.statementNumber = Integer.valueOf(parts[2]);
            statement.type = parts.length > 3 ? Type.valueOf(parts[3].toUpperCase(Locale.ROOT)) : Type.STATEMENT;
        } catch (Exception e) {
            throw new IOException("PDF statement name not understood: " + fileName, e);
        }
        CmPdfStatement stored = DB.find(CmPdfStatement.class).where().eq("account", account).eq("statementDate", statement.statementDate)
                .eq("statementNumber", statement.statementNumber).eq("type", statement.type).setMaxRows(1).findOne();
        if (stored != null) {
            return stored;
        }
        File copy = new File(Files.createTempDirectory("pdfstatement").toFile(), fileName);
        Files.copy(pdf.toPath(), copy.toPath());
        statement.file = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.STATEMENT, copy, copy.length(), user, bank.getTenant());
        copy.getParentFile().delete();
        statement.account = account;
        statement.bank = bank;
        statement.zipFileName = fileName;
        DB.save(statement);
        return statement;
    }

    /** The stored PDF document. */
    @ManyToOne private WorkspaceFile file;

    public WorkspaceFile getFile() {
        return file;
    }

    @ManyToOne private Account account;
    @ManyToOne private BankSettings bank;
    @Id private Integer id;
    private Date statementDate;
    private Integer statementNumber;
    @Enumerated(EnumType.STRING) private CmPdfStatement.Type type;
    private String zipFileName;

    public Account getAccount() {
        return account;
    }

    public BankSettings getBank() {
        return bank;
    }

    public Integer getId() {
        return id;
    }

    public Date getStatementDate() {
        return statementDate;
    }

    public Integer getStatementNumber() {
        return statementNumber;
    }

    public CmPdfStatement.Type getType() {
        return type;
    }

    public String getZipFileName() {
        return zipFileName;
    }
}
