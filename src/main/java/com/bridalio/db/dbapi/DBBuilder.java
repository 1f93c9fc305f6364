/*
 * Command-line entry point that parses key=value arguments into a DBTool, loads the JDBC driver
 * and then runs the chosen action through DBToolQueries. process returns a numeric status, and
 * main passes it to exit, which prints it and ends the JVM with it as the exit code. Most
 * connection and SQL failures return a code. A configuration or driver failure, and a failed
 * CREATE, instead end the process directly from inside process. Construction and buildDriver must
 * both succeed before the query object is created.
 */
package com.bridalio.db.dbapi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Scanner;

public class DBBuilder {
    /**
     * Status codes returned by process and used as JVM exit codes through main; the usage text
     * below gives the meaning of each value.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_IO = 1;
    public static final int ERR_BADDRIVER = 2;
    public static final int ERR_BAD_SQL_SOURCE = 3;
    public static final int ERR_DBACCESS = 4;
    public static final int ERR_NOT_EMPTY = 5;
    public static final int ERR_NOT_VALID = 6;
    public static final int ERR_SQL_ERROR = 7;
    public static final int ERR_IS_EMPTY = 8;
    public static final int ERR_IS_SAFEQ4 = 9;
    public static final int ERR_IS_SAFEQ36 = 10;
    public static final int ERR_IS_SAFEQ_OTHER = 11;

    public int process(String[] args) {
        // With no arguments only the usage text is printed, and ERR_OK is returned, so the run
        // exits with 0.
        if (0 == args.length) {
            System.out.println(
                    "Usage: DBBuilder type=<MSSQL|PGSQL|ORACLE> user=<user> pass=<pass> ip=<db_ip> [port=<db_port>] database=<db_name> [pipe=true|instance=<instance>] [domain=<domain>] action=<action> [resultFile=<fileName>] [<sqlFileName>|<sqlCommand>]");
            System.out.println("Actions: CREATE -- creates new empty DB");
            System.out.println("         TEST_EMPTY -- tests that the DB exists and is EMPTY");
            System.out.println("         TEST_SQ36 -- tests that the DB exists and is SafeQ 3.6");
            System.out.println("         TEST_SQ4 -- tests that the DB exists and is SafeQ 4.0");
            System.out.println("         TEST_DB -- tests whether the DB exists and what SafeQ version, if any, it was used by");
            System.out.println("         RUN_SQLFILE -- executes named sql file");
            System.out.println("         RUN_SQLCMD -- executes sql command");
            System.out.println("Return codes: ");
            System.out.println("         0 -- operation ended OK");
            System.out.println("         1 -- error while writing result file");
            System.out.println("         2 -- invalid configuration or missing JDBC driver (see log)");
            System.out.println("         4 -- unable to access database (see log)");
            System.out.println("         5 -- database is not empty (see log)");
            System.out.println("         6 -- database is not empty and not valid (see log)");
            System.out.println("         7 -- SQL query failed (see log)");
            System.out.println("         3 -- SQL file is invalid (see log)");
            System.out.println("         8 -- the database seems to be empty (for TEST_DB)");
            System.out.println("         10 -- the database seems to be SafeQ 3.6 (for TEST_DB)");
            System.out.println("         9 -- the database seems to be SafeQ 4 (for TEST_DB)");
            System.out.println("         11 -- the database seems to be other SafeQ (for TEST_DB)");
            return ERR_OK;
        }
        DBTool dbTool = null;
        try {
            // Parsing and driver loading share one catch. An unknown or empty type or action name
            // makes Enum.valueOf throw IllegalArgumentException, and missing settings or a failed
            // driver load throw IllegalStateException. Both end the run with ERR_BADDRIVER.
            dbTool = new DBTool(args);
            dbTool.buildDriver();
        } catch (IllegalStateException | IllegalArgumentException e) {
            System.out.println("ERROR: " + e.getMessage());
            // exit never returns, so dbTool is non-null past this block.
            exit(ERR_BADDRIVER);
        }


        DBToolQueries dbQuery = new DBToolQueries(dbTool);
        // Actions that have no case here skip the switch and return ERR_OK.
        switch (dbTool.getAction()) {
            case CREATE:
                try {
                    // false connects to the server without naming the database, as the TEST_DB
                    // error text below states.
                    dbQuery.doConnect(false);
                } catch (SQLException e) {
                    System.out.println("ERROR: " + e.getMessage());
                    return ERR_DBACCESS;
                }
                try {
                    dbQuery.doCreateAction();
                } catch (SQLException e) {
                    System.out.println("ERROR: " + e.getMessage());
                    // A failed create ends the JVM here with ERR_SQL_ERROR instead of returning,
                    // unlike the connect failure above.
                    exit(ERR_SQL_ERROR);
                }
                break;
            case TEST_DB:
                try {
                    // Connecting first without and then with the database keeps the two failures
                    // apart: a server-level failure returns ERR_BADDRIVER, and a database-level
                    // one returns ERR_DBACCESS.
                    dbQuery.doConnect(false);
                } catch (SQLException e) {
                    System.out.println("ERROR (connecting to server without specifying the database): " + e.getMessage());
                    return ERR_BADDRIVER;
                }

                try {
                    dbQuery.doConnect(true);
                } catch (SQLException e) {
                    System.out.println("ERROR (connecting to the database): " + e.getMessage());
                    return ERR_DBACCESS;
                }
                break;
            case RUN_SQLFILE:
            case RUN_SQLCMD:

                try {
                    // Both SQL actions work inside the named database, so they connect with true.
                    dbQuery.doConnect(true);
                } catch (SQLException e) {
                    System.out.println("ERROR: " + e.getMessage());
                    return ERR_DBACCESS;
                }

                try {
                    String sql;
                    // RUN_SQLCMD runs the leftover argument text itself as SQL, while RUN_SQLFILE
                    // treats it as a path. A missing source is raised as FileNotFoundException in
                    // either case, so it maps to ERR_BAD_SQL_SOURCE.
                    if (dbTool.getAction() == DBAction.RUN_SQLCMD) {
                        sql = dbTool.getSqlFileOrCmd();
                        if (sql == null) {
                            throw new FileNotFoundException("Not specified SQL command!");
                        }
                    } else {
                        if (dbTool.getSqlFileOrCmd() == null) {
                            throw new FileNotFoundException("Not specified SQL file name!");
                        }
                        // The Scanner constructor throws FileNotFoundException for an unreadable
                        // path, which is also reported as ERR_BAD_SQL_SOURCE.
                        Scanner scan = new Scanner(new File(dbTool.getSqlFileOrCmd()), "utf-8");
                        // The \Z delimiter makes next() return the whole UTF-8 file as one string.
                        // An empty file has no token, so it runs as empty SQL.
                        scan.useDelimiter("\\Z");

                        sql = scan.hasNext() ? scan.next() : "";
                        scan.close();
                    }

                    dbQuery.doSQLAction(sql);
                } catch (FileNotFoundException ex) {
                    System.out.println("ERROR: " + ex.getMessage());
                    return ERR_BAD_SQL_SOURCE;
                } catch (SQLException e) {
                    System.out.println("ERROR: " + e.getMessage());
                    return ERR_SQL_ERROR;
                } catch (IOException e) {
                    System.out.println("ERROR: " + e.getMessage());
                    return ERR_IO;
                }

                break;

        }

        return ERR_OK;
    }

    public static void main(String[] args) {
        DBBuilder dbBuilder = new DBBuilder();
        // The status from process becomes the exit code, including 0 after the usage text.
        exit(dbBuilder.process(args));
    }

    /**
     * Prints the code and then ends the JVM; System.exit does not return, so callers inside
     * process need no return statement after it.
     */
    private static void exit(int returnCode) {
        System.out.println("Error code: " + returnCode);
        System.exit(returnCode);
    }
}
