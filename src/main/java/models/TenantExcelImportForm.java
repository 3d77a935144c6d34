package models;

/**
 * Form used when importing a tenant from an Excel file.
 */
public class TenantExcelImportForm extends EncryptedForm {

    /**
     * No validation constraint is declared here, so an absent value stays null.
     */
    public String importPassword;

}
