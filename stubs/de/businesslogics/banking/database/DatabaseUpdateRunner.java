/**
 * Stand-in for the maker's banking library: brings the schema of the program's database up to the
 * entities of de.businesslogics.banking.database.vo. It compares the tables and columns Ebean maps
 * with those the database has and lists the statements that create what is missing: tables with
 * their primary keys, and further columns of existing tables (added nullable, or with a zero or
 * false default for primitive fields). It never drops,
 * renames or changes anything, and adds no foreign keys or indexes.
 */
package de.businesslogics.banking.database;

import de.businesslogics.persistence.DBType;
import io.ebean.Database;
import io.ebean.config.dbplatform.DatabasePlatform;
import io.ebean.config.dbplatform.DbPlatformType;
import io.ebean.config.dbplatform.IdType;
import io.ebeaninternal.api.SpiEbeanServer;
import io.ebeaninternal.server.deploy.BeanDescriptor;
import io.ebeaninternal.server.deploy.BeanProperty;
import io.ebeaninternal.server.deploy.BeanPropertyAssocMany;
import io.ebeaninternal.server.deploy.BeanPropertyAssocOne;
import io.ebeaninternal.server.deploy.TableJoin;
import io.ebeaninternal.server.deploy.TableJoinColumn;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DatabaseUpdateRunner {

    private final Database database;
    private final DBType dbType;
    private final List<String> updatesToDo = new ArrayList<>();

    /** Reads what the database lacks; nothing is changed until run. */
    public DatabaseUpdateRunner(Database database, DBType dbType) throws SQLException {
        this.database = database;
        this.dbType = dbType;
        updatesToDo.addAll(computeUpdates());
    }

    /** The statements still to run, in order; empty when the schema is up to date. */
    public List<String> getUpdatesToDo() {
        return Collections.unmodifiableList(updatesToDo);
    }

    /** Runs the statements still to do, each one committed on its own. */
    public synchronized void run() throws SQLException {
        try (Connection c = database.dataSource().getConnection()) {
            c.setAutoCommit(true);
            while (!updatesToDo.isEmpty()) {
                try (Statement s = c.createStatement()) {
                    s.execute(updatesToDo.get(0));
                }
                updatesToDo.remove(0);
            }
        }
    }

    /** A table Ebean maps: its columns with their SQL types, and the primary key columns. */
    private static final class Table {
        final Map<String, String> columns = new LinkedHashMap<>();
        final Set<String> notNull = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> defaults = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<String> primaryKey = new ArrayList<>();

        void add(String column, String type, boolean required) {
            if (column != null && !columns.containsKey(column)) {
                columns.put(column, type);
                if (required) {
                    notNull.add(column);
                }
            }
        }
    }

    private List<String> computeUpdates() throws SQLException {
        Map<String, Table> model = readModel();
        List<String> result = new ArrayList<>();
        try (Connection c = database.dataSource().getConnection()) {
            DatabaseMetaData meta = c.getMetaData();
            Map<String, String> existing = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try (ResultSet rs = meta.getTables(c.getCatalog(), null, "%", new String[] {"TABLE"})) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    if (schema == null || !schema.equalsIgnoreCase("INFORMATION_SCHEMA")) {
                        existing.putIfAbsent(rs.getString("TABLE_NAME"), rs.getString("TABLE_NAME"));
                    }
                }
            }
            for (Map.Entry<String, Table> e : model.entrySet()) {
                String name = e.getKey();
                Table table = e.getValue();
                String found = existing.get(unquote(name));
                if (found == null) {
                    result.add(createTable(name, table));
                } else {
                    Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    try (ResultSet rs = meta.getColumns(c.getCatalog(), null, found, "%")) {
                        while (rs.next()) {
                            columns.add(rs.getString("COLUMN_NAME"));
                        }
                    }
                    for (Map.Entry<String, String> col : table.columns.entrySet()) {
                        if (!columns.contains(unquote(col.getKey()))) {
                            String dflt = table.defaults.get(col.getKey());
                            result.add(addColumn(name, col.getKey(),
                                    dflt == null ? col.getValue() : col.getValue() + " default " + dflt + " not null"));
                        }
                    }
                }
            }
        }
        return result;
    }

    private Map<String, Table> readModel() {
        SpiEbeanServer server = (SpiEbeanServer) database;
        DatabasePlatform platform = server.pluginApi().databasePlatform();
        Map<String, Table> model = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (BeanDescriptor<?> d : server.descriptors()) {
            if (d.entityType() != BeanDescriptor.EntityType.ORM || d.isEmbedded() || d.baseTable() == null
                    || !d.isBaseTable()) {
                continue;
            }
            Table table = model.computeIfAbsent(d.baseTable(), t -> new Table());
            BeanProperty id = d.idProperty();
            if (id != null) {
                for (BeanProperty p : flatten(id)) {
                    String type = columnType(platform, p);
                    if (!id.isEmbedded() && d.idType() == IdType.IDENTITY && isInteger(p)) {
                        type = type + identity();
                    }
                    table.add(p.dbColumn(), type, true);
                    if (!table.primaryKey.contains(p.dbColumn())) {
                        table.primaryKey.add(p.dbColumn());
                    }
                }
            }
            if (d.hasInheritance() && d.inheritInfo().getDiscriminatorColumn() != null) {
                int discriminatorType = d.inheritInfo().getDiscriminatorType();
                table.add(d.inheritInfo().getDiscriminatorColumn(),
                        discriminatorType == Types.INTEGER ? "integer" : "varchar(31)", false);
            }
            for (BeanProperty p : d.propertiesBaseScalar()) {
                if (isColumn(p)) {
                    table.add(p.dbColumn(), columnType(platform, p), !p.isNullable() && !d.hasInheritance());
                    if (p.type().isPrimitive()) {
                        table.defaults.put(p.dbColumn(), p.type() == boolean.class ? falseLiteral() : "0");
                    }
                }
            }
            for (BeanPropertyAssocOne<?> embedded : d.propertiesEmbedded()) {
                for (BeanProperty p : embedded.properties()) {
                    if (isColumn(p)) {
                        table.add(p.dbColumn(), columnType(platform, p), false);
                    }
                }
            }
            for (BeanPropertyAssocOne<?> one : d.propertiesOneImported()) {
                if (one.isTransient() || one.isSecondaryTable()) {
                    continue;
                }
                BeanProperty targetId = one.targetDescriptor().idProperty();
                for (TableJoinColumn col : one.tableJoin().columns()) {
                    table.add(col.getLocalDbColumn(), columnType(platform, targetId), false);
                }
            }
            for (BeanPropertyAssocMany<?> many : d.propertiesMany()) {
                if (!many.isManyToMany() || many.isTransient() || many.mappedBy() != null) {
                    continue;
                }
                TableJoin toIntersection = many.intersectionTableJoin();
                Table link = model.computeIfAbsent(toIntersection.getTable(), t -> new Table());
                for (TableJoinColumn col : toIntersection.columns()) {
                    link.add(col.getForeignDbColumn(), columnType(platform, id), true);
                    addKey(link, col.getForeignDbColumn());
                }
                BeanProperty targetId = many.targetDescriptor().idProperty();
                for (TableJoinColumn col : many.tableJoin().columns()) {
                    link.add(col.getLocalDbColumn(), columnType(platform, targetId), true);
                    addKey(link, col.getLocalDbColumn());
                }
            }
        }
        return model;
    }

    private static void addKey(Table table, String column) {
        if (!table.primaryKey.contains(column)) {
            table.primaryKey.add(column);
        }
    }

    private static List<BeanProperty> flatten(BeanProperty p) {
        if (p instanceof BeanPropertyAssocOne<?> one && one.isEmbedded()) {
            return List.of(one.properties());
        }
        return List.of(p);
    }

    private static boolean isColumn(BeanProperty p) {
        return !p.isTransient() && !p.isFormula() && !p.isSecondaryTable() && p.isDDLColumn() && p.dbColumn() != null;
    }

    private static boolean isInteger(BeanProperty p) {
        int t = p.dbType(true);
        return t == Types.INTEGER || t == Types.BIGINT || t == Types.SMALLINT;
    }

    private static String columnType(DatabasePlatform platform, BeanProperty p) {
        if (p.dbColumnDefn() != null && !p.dbColumnDefn().isEmpty()) {
            return p.dbColumnDefn();
        }
        DbPlatformType type = platform.dbTypeMap().get(p.dbType(true));
        if (type == null) {
            type = platform.dbTypeMap().get(Types.VARCHAR);
        }
        return p.renderDbType(type, false);
    }

    private String identity() {
        switch (dbType) {
            case MYSQL:
            case MARIADB:
                return " auto_increment";
            case MSSQL:
                return " identity(1,1)";
            default:
                return " generated by default as identity";
        }
    }

    private String falseLiteral() {
        return dbType == DBType.H2 || dbType == DBType.HSQL || dbType == DBType.PSQL ? "false" : "0";
    }

    private String createTable(String name, Table table) {
        StringBuilder sb = new StringBuilder("create table ").append(name).append(" (");
        String sep = "";
        for (Map.Entry<String, String> col : table.columns.entrySet()) {
            sb.append(sep).append(col.getKey()).append(' ').append(col.getValue());
            if (table.notNull.contains(col.getKey())) {
                sb.append(" not null");
            }
            sep = ", ";
        }
        if (!table.primaryKey.isEmpty()) {
            sb.append(sep).append("constraint pk_").append(unquote(name).toLowerCase(Locale.ROOT))
                    .append(" primary key (").append(String.join(", ", table.primaryKey)).append(')');
        }
        return sb.append(')').toString();
    }

    private String addColumn(String table, String column, String type) {
        switch (dbType) {
            case MSSQL:
                return "alter table " + table + " add " + column + " " + type;
            case ORACLE:
                return "alter table " + table + " add (" + column + " " + type + ")";
            default:
                return "alter table " + table + " add column " + column + " " + type;
        }
    }

    private static String unquote(String name) {
        String n = name;
        if (n.length() > 1 && "\"`[".indexOf(n.charAt(0)) >= 0) {
            n = n.substring(1, n.length() - 1);
        }
        return n;
    }
}
