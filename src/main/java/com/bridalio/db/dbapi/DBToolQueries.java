package com.bridalio.db.dbapi;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the actions' queries on the connection that doConnect opened with the DBTool settings.
 */
public class DBToolQueries {
    private final DBTool dbTool;
    private Connection connection = null;

    public DBToolQueries(DBTool dbTool) {
        this.dbTool = dbTool;
    }

    /**
     * toDB chooses whether the database name goes into the URL. The connection is kept for the
     * next call.
     */
    public void doConnect(boolean toDB) throws SQLException {
        dbTool.log("connecting to " + dbTool.getURL(toDB));
        connection = dbTool.getConnection(toDB);
    }

    /**
     * The name is an identifier, not a value, so it is double-quoted (keeping its case) instead of
     * passed as a parameter.
     */
    public void doCreateAction() throws SQLException {
        final String name = dbTool.getDBName();
        dbTool.log("creating database '" + name + "'");
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE DATABASE \"" + name.replace("\"", "\"\"") + "\"");
        }
    }

    /**
     * Runs the SQL as given and walks all its results. Each row becomes one line of its column
     * values joined by a tab, written to the result file when one is set and logged otherwise.
     * Update counts are logged.
     */
    public void doSQLAction(String sql) throws SQLException, IOException {
        final String resultFile = dbTool.getResultFile();
        try (BufferedWriter out = resultFile == null ? null
                : Files.newBufferedWriter(Paths.get(resultFile), StandardCharsets.UTF_8);
             Statement statement = connection.createStatement()) {
            boolean isResultSet = statement.execute(sql);
            while (isResultSet || statement.getUpdateCount() != -1) {
                if (isResultSet) {
                    try (ResultSet rs = statement.getResultSet()) {
                        final int columns = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            StringBuilder line = new StringBuilder();
                            for (int i = 1; i <= columns; i++) {
                                line.append(i > 1 ? "\t" : "").append(rs.getString(i));
                            }
                            if (out == null) {
                                dbTool.log(line.toString());
                            } else {
                                out.write(line.toString());
                                out.newLine();
                            }
                        }
                    }
                } else {
                    dbTool.log("updated rows: " + statement.getUpdateCount());
                }
                isResultSet = statement.getMoreResults();
            }
        }
    }
}
