/*
 * Checks DBBuilder end to end by its exit codes and printed output. run starts DBBuilder as a
 * separate process using this JVM and classpath, merges its stdout and stderr into a temp file,
 * and keeps that text in output. on adds the settings for the local PostgreSQL server in front of
 * the test's own arguments. Each call is a new process and connection, but databases and tables
 * persist on the server, which is why later calls within a test can see what earlier ones created.
 */
package com.bridalio.db.dbapi;

import static com.bridalio.db.dbapi.DBBuilder.ERR_BADDRIVER;
import static com.bridalio.db.dbapi.DBBuilder.ERR_BAD_SQL_SOURCE;
import static com.bridalio.db.dbapi.DBBuilder.ERR_DBACCESS;
import static com.bridalio.db.dbapi.DBBuilder.ERR_IO;
import static com.bridalio.db.dbapi.DBBuilder.ERR_OK;
import static com.bridalio.db.dbapi.DBBuilder.ERR_SQL_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts DBBuilder in a child JVM, as its users do, against the server of .ci/with-postgres.
 */
public class DBBuilderTest {
    /**
     * Taken from DB_PORT so the tests follow wherever the server listens; 54329 applies only when
     * the variable is unset.
     */
    private static final String PORT = System.getenv().getOrDefault("DB_PORT", "54329");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the combined output of the most recent run only; each run overwrites it.
     */
    private String output;

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DBBuilder.class.getName()));
        command.addAll(Arrays.asList(args));
        File log = tmp.newFile();
        // waitFor blocks until the child exits and returns its exit status, which is the DBBuilder
        // error code the tests compare.
        int code = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        output = read(log);
        return code;
    }

    /** Runs with the throwaway server's settings and the given type, database and more. */
    private int on(String type, String database, String... more) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("type=" + type, "user=postgres", "pass=x",
                "ip=127.0.0.1", "port=" + PORT, "database=" + database));
        args.addAll(Arrays.asList(more));
        return run(args.toArray(new String[0]));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void noArgumentsPrintsUsage() throws Exception {
        assertEquals(ERR_OK, run());
        assertTrue(output.startsWith("Usage: DBBuilder"));
    }

    @Test
    public void createKeepsTheNameAndRefusesItTwice() throws Exception {
        assertEquals(ERR_OK, on("PGSQL", "MixedCase", "action=CREATE"));
        assertEquals(ERR_OK, on("PGSQL", "MixedCase", "action=TEST_DB"));
        // Created with quotes, the name keeps its case, so the lowercase name refers to a database
        // the server does not have.
        assertEquals(ERR_DBACCESS, on("PGSQL", "mixedcase", "action=TEST_DB"));
        // The second CREATE reaches the server and is refused there, which gives an SQL error
        // rather than an access error.
        assertEquals(ERR_SQL_ERROR, on("PGSQL", "MixedCase", "action=CREATE"));
    }

    @Test
    public void testDbTellsServerFromDatabase() throws Exception {
        // A missing database is rejected by a running server (ERR_DBACCESS), while port 1 is
        // expected to have no server at all, so that connection fails earlier with ERR_BADDRIVER.
        assertEquals(ERR_DBACCESS, on("PGSQL", "NoSuchDb", "action=TEST_DB"));
        assertEquals(ERR_BADDRIVER, run("type=PGSQL", "user=postgres", "pass=x", "ip=127.0.0.1", "port=1",
                "database=postgres", "action=TEST_DB"));
    }

    @Test
    public void runSqlCmdWritesRowsToTheResultFile() throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        assertEquals(ERR_OK, on("PGSQL", "postgres", "action=RUN_SQLCMD", "CREATE TABLE cmd (a int, b text)"));
        // JDBC connections autocommit by default, so the table from the previous process is
        // visible here.
        assertEquals(ERR_OK, on("PGSQL", "postgres", "action=RUN_SQLCMD", "INSERT INTO cmd VALUES (1, 'x'), (2, 'y')"));
        assertEquals(ERR_OK, on("PGSQL", "postgres", "action=RUN_SQLCMD", "resultFile=" + result,
                "SELECT a, b FROM cmd ORDER BY a"));
        // Two rows ordered by a, each with its columns joined by a tab.
        assertEquals("1\tx\n2\ty\n", read(result));
        assertEquals(ERR_SQL_ERROR, on("PGSQL", "postgres", "action=RUN_SQLCMD", "SELEC nothing"));
        assertEquals(ERR_BAD_SQL_SOURCE, on("PGSQL", "postgres", "action=RUN_SQLCMD"));
        // The directory no does not exist, so the result file cannot be opened.
        assertEquals(ERR_IO, on("PGSQL", "postgres", "action=RUN_SQLCMD", "resultFile=" + tmp.getRoot() + "/no/r.txt",
                "SELECT 1"));
    }

    @Test
    public void runSqlFileRunsAllItsStatements() throws Exception {
        File sql = tmp.newFile("script.sql");
        File result = new File(tmp.getRoot(), "result.txt");
        // The é checks that the script is read and the result written as UTF-8; only the SELECT
        // produces a row.
        Files.write(sql.toPath(), "CREATE TABLE file (a text);\nINSERT INTO file VALUES ('é');\nSELECT a FROM file;\n"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(ERR_OK, on("PGSQL", "postgres", "action=RUN_SQLFILE", "resultFile=" + result, sql.toString()));
        assertEquals("é\n", read(result));
        assertEquals(ERR_BAD_SQL_SOURCE, on("PGSQL", "postgres", "action=RUN_SQLFILE", tmp.getRoot() + "/missing.sql"));
    }

    @Test
    public void mssqlRunsThroughTheStandIn() throws Exception {
        // SQLServerDriver on the test classpath forwards jdbc:sqlserver URLs to the PostgreSQL
        // driver, so MsDb becomes a real database on the same server.
        assertEquals(ERR_OK, on("MSSQL", "MsDb", "action=CREATE"));
        assertEquals(ERR_OK, on("MSSQL", "MsDb", "action=RUN_SQLCMD", "SELECT 1"));
        assertEquals(ERR_DBACCESS, on("MSSQL", "NoSuchMsDb", "action=RUN_SQLCMD", "SELECT 1"));
    }

    @Test
    public void badSettingsGiveCode2() throws Exception {
        // Without port= the URL carries no port, so the connection goes to the driver's default
        // port instead of the test server.
        assertEquals(ERR_BADDRIVER, run("type=PGSQL", "user=postgres", "pass=x", "ip=127.0.0.1", "action=TEST_DB"));
        assertEquals(ERR_BADDRIVER, on("PGSQL", "postgres", "instance=I", "action=TEST_DB"));
    }
}
