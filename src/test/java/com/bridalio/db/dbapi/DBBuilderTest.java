package com.bridalio.db.dbapi;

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
    private static final String PORT = System.getenv().getOrDefault("DB_PORT", "54329");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String output;

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DBBuilder.class.getName()));
        command.addAll(Arrays.asList(args));
        File log = tmp.newFile();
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
        assertEquals(0, run());
        assertTrue(output.startsWith("Usage: DBBuilder"));
    }

    @Test
    public void createKeepsTheNameAndRefusesItTwice() throws Exception {
        assertEquals(0, on("PGSQL", "MixedCase", "action=CREATE"));
        assertEquals(0, on("PGSQL", "MixedCase", "action=TEST_DB"));
        assertEquals(4, on("PGSQL", "mixedcase", "action=TEST_DB"));
        assertEquals(7, on("PGSQL", "MixedCase", "action=CREATE"));
    }

    @Test
    public void testDbTellsServerFromDatabase() throws Exception {
        assertEquals(4, on("PGSQL", "NoSuchDb", "action=TEST_DB"));
        assertEquals(2, run("type=PGSQL", "user=postgres", "pass=x", "ip=127.0.0.1", "port=1",
                "database=postgres", "action=TEST_DB"));
    }

    @Test
    public void runSqlCmdWritesRowsToTheResultFile() throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        assertEquals(0, on("PGSQL", "postgres", "action=RUN_SQLCMD", "CREATE TABLE cmd (a int, b text)"));
        assertEquals(0, on("PGSQL", "postgres", "action=RUN_SQLCMD", "INSERT INTO cmd VALUES (1, 'x'), (2, 'y')"));
        assertEquals(0, on("PGSQL", "postgres", "action=RUN_SQLCMD", "resultFile=" + result,
                "SELECT a, b FROM cmd ORDER BY a"));
        assertEquals("1\tx\n2\ty\n", read(result));
        assertEquals(7, on("PGSQL", "postgres", "action=RUN_SQLCMD", "SELEC nothing"));
        assertEquals(3, on("PGSQL", "postgres", "action=RUN_SQLCMD"));
        assertEquals(1, on("PGSQL", "postgres", "action=RUN_SQLCMD", "resultFile=" + tmp.getRoot() + "/no/r.txt",
                "SELECT 1"));
    }

    @Test
    public void runSqlFileRunsAllItsStatements() throws Exception {
        File sql = tmp.newFile("script.sql");
        File result = new File(tmp.getRoot(), "result.txt");
        Files.write(sql.toPath(), "CREATE TABLE file (a text);\nINSERT INTO file VALUES ('é');\nSELECT a FROM file;\n"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, on("PGSQL", "postgres", "action=RUN_SQLFILE", "resultFile=" + result, sql.toString()));
        assertEquals("é\n", read(result));
        assertEquals(3, on("PGSQL", "postgres", "action=RUN_SQLFILE", tmp.getRoot() + "/missing.sql"));
    }

    @Test
    public void mssqlRunsThroughTheStandIn() throws Exception {
        assertEquals(0, on("MSSQL", "MsDb", "action=CREATE"));
        assertEquals(0, on("MSSQL", "MsDb", "action=RUN_SQLCMD", "SELECT 1"));
        assertEquals(4, on("MSSQL", "NoSuchMsDb", "action=RUN_SQLCMD", "SELECT 1"));
    }

    @Test
    public void badSettingsGiveCode2() throws Exception {
        assertEquals(2, run("type=PGSQL", "user=postgres", "pass=x", "ip=127.0.0.1", "action=TEST_DB"));
        assertEquals(2, on("PGSQL", "postgres", "instance=I", "action=TEST_DB"));
    }
}
