/** Stand-in for the maker's banking library: a PDF account statement, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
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
