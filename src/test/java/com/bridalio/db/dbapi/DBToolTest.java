/*
 * Checks DBTool's settings handling without a database. getURL builds the PGSQL or MSSQL JDBC URL
 * with the database name (true) or without it (false). An argument whose text before = is not a
 * known key is kept whole as the SQL.
 */
package com.bridalio.db.dbapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DBToolTest {
    private static DBTool tool(String... args) {
        return new DBTool(args);
    }

    @Test
    public void pgsqlUrl() {
        DBTool dbTool = tool("type=PGSQL", "ip=h", "port=5", "database=Db");
        assertEquals("jdbc:postgresql://h:5/Db", dbTool.getURL(true));
        assertEquals("jdbc:postgresql://h:5/postgres", dbTool.getURL(false));
        // Without port= the host has no colon, and ssl=TRUE is written as lowercase true.
        assertEquals("jdbc:postgresql://h/Db?ssl=true", tool("type=PGSQL", "ip=h", "database=Db", "ssl=TRUE").getURL(true));
    }

    @Test
    public void mssqlUrl() {
        DBTool dbTool = tool("type=MSSQL", "ip=h", "port=1433", "database=Db", "instance=I", "pipe=true", "domain=D");
        String url = dbTool.getURL(true);
        // Only the start and end are checked because the appName value in the middle is not fixed
        // here.
        assertTrue(url, url.startsWith("jdbc:sqlserver://h:1433;databaseName=Db;appName="));
        assertTrue(url, url.endsWith(";ssl=request;instanceName=I;namedPipe=true;domain=D"));
        url = dbTool.getURL(false);
        assertTrue(url, url.startsWith("jdbc:sqlserver://h:1433;appName="));
    }

    @Test
    public void unknownKeyIsKeptWholeAsSql() {
        assertEquals("UPDATE t SET a=1", tool("action=RUN_SQLCMD", "UPDATE t SET a=1").getSqlFileOrCmd());
    }
}
