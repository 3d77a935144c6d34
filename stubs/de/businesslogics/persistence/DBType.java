/** Stand-in for the maker's banking library: the kinds of database the program can keep its data in. */
package de.businesslogics.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public enum DBType {
    H2, HSQL, MARIADB, MYSQL, MSSQL, ORACLE, PSQL;

    /** The kind of the database behind an open connection. */
    public static DBType getInstance(Connection connection) throws SQLException {
        String product = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
        if (product.contains("h2")) {
            return H2;
        } else if (product.contains("hsql")) {
            return HSQL;
        } else if (product.contains("mariadb")) {
            return MARIADB;
        } else if (product.contains("mysql")) {
            String version = connection.getMetaData().getDatabaseProductVersion();
            return version != null && version.toLowerCase(Locale.ROOT).contains("mariadb") ? MARIADB : MYSQL;
        } else if (product.contains("microsoft") || product.contains("sql server")) {
            return MSSQL;
        } else if (product.contains("oracle")) {
            return ORACLE;
        } else if (product.contains("postgres")) {
            return PSQL;
        }
        throw new SQLException("Unsupported database: " + connection.getMetaData().getDatabaseProductName());
    }
}
