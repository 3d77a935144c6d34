/**
 * Stand-in for the maker's banking library: the program's database, an Ebean database on the
 * connection of JdbcSettings holding the entities of de.businesslogics.banking.database.vo. Opened
 * once; it is also Ebean's default database.
 */
package de.businesslogics.banking.database.api;

import io.ebean.Database;
import io.ebean.DatabaseFactory;
import io.ebean.Query;
import io.ebean.Transaction;
import io.ebean.Update;
import io.ebean.config.DatabaseConfig;
import io.ebean.datasource.DataSourceConfig;
import java.util.Collection;
import java.util.List;

public final class DB {

    static final String ENTITY_PACKAGE = "de.businesslogics.banking.database.vo";

    private static volatile Database database;

    private DB() {
    }

    /** Opens the database of the settings, replacing one opened before. */
    public static synchronized Database open(JdbcSettings settings) {
        DataSourceConfig dataSource = new DataSourceConfig();
        dataSource.setUrl(settings.getConnectionUrl());
        dataSource.setUsername(settings.getDbUser());
        dataSource.setPassword(settings.getDbPassword());

        DatabaseConfig config = new DatabaseConfig();
        config.setName("bl");
        config.setDataSourceConfig(dataSource);
        config.setPackages(List.of(ENTITY_PACKAGE));
        config.setDefaultServer(true);
        config.setRegister(true);
        config.setDdlGenerate(false);
        config.setDdlRun(false);

        Database previous = database;
        database = DatabaseFactory.create(config);
        if (previous != null) {
            previous.shutdown();
        }
        return database;
    }

    private static Database db() {
        Database db = database;
        if (db == null) {
            throw new IllegalStateException("The database is not open");
        }
        return db;
    }

    public static <T> Query<T> find(Class<T> beanType) {
        return db().find(beanType);
    }

    public static <T> T find(Class<T> beanType, Object id) {
        return id == null ? null : db().find(beanType, id);
    }

    public static Transaction beginTransaction() {
        return db().beginTransaction();
    }

    public static void save(Object bean) {
        db().save(bean);
    }

    public static void update(Object bean) {
        db().update(bean);
    }

    public static boolean delete(Object bean) {
        return db().delete(bean);
    }

    public static int deleteAll(Collection<?> beans) {
        return db().deleteAll(beans);
    }

    public static int deleteAll(Class<?> beanType, Collection<?> ids) {
        return db().deleteAll(beanType, ids);
    }

    /** An ORM update or delete statement, written with entity and property names. */
    public static <T> Update<T> createUpdate(Class<T> beanType, String ormUpdate) {
        return db().createUpdate(beanType, ormUpdate);
    }
}
