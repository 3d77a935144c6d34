package controllers.branding;

/**
 * The layout of a tenant import file, given by a branding: where the tenant name and the customer
 * ID are found, the row of the first user and the columns of each user's EBICS user ID and login
 * name. The users are read row by row from the starting row on. The CSV import counts rows and
 * columns from 1; the Excel import passes them to the sheet unchanged, where they count from 0.
 */
public class TenantFromExcel {

    public int tenantNameRow;
    public int tenantNameColumn;

    public int customerIdRow;
    public int customerIdColumn;

    public int userStartingRow;
    public int userIdColumn;
    public int loginNameColumn;

}
