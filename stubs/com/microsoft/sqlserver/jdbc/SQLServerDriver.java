package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A stand-in for SQL Server, which cannot run here; compiled into the tests only. It takes
 * jdbc:sqlserver://host[:port][;databaseName=name][;...] and hands the connection on to the
 * PostgreSQL driver at jdbc:postgresql://host[:port]/name (postgres without a name), with the
 * user and password it was given. The URL's other properties are ignored.
 */
public class SQLServerDriver implements Driver {
    private static final String PREFIX = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(PREFIX.length()).split(";");
        String database = "postgres";
        for (String part : parts) {
            if (part.startsWith("databaseName=")) {
                database = part.substring("databaseName=".length());
            }
        }
        return new org.postgresql.Driver().connect("jdbc:postgresql://" + parts[0] + "/" + database, info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}
