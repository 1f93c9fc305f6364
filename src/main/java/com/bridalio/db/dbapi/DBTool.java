/*
 * Holds connection settings parsed from command-line arguments and turns them into a loaded JDBC
 * driver, a URL and a Connection. The constructor reads key=value pairs. buildDriver checks the
 * required values and loads the driver class for the type. getURL and getConnection rebuild the
 * URL from the stored fields on each call. buildDriver must run after construction, because getURL
 * switches on type and relies on the required fields being set.
 */
package com.bridalio.db.dbapi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Class containing all DB settings
 */
public class DBTool {
    /**
     * Stays null until a type= argument is given; buildDriver rejects null.
     */
    private DBType type;
    private String database = null;
    private String user = null;
    private String pass = null;
    private String ip = null;
    /**
     * Kept as raw text; getURL treats only "true", in any case, as enabling SSL.
     */
    private String ssl = null;
    private String port = null;
    /**
     * Holds any argument that matches no known key, and the last such argument wins. Depending on
     * the action it is either an SQL file path or SQL text.
     */
    private String sqlFileOrCmd = null;
    private String instance = null;
    private String domain = null;
    private boolean pipe = false;
    private String resultFile = null;
    /**
     * Used when no action= argument is given.
     */
    private DBAction action = DBAction.TEST_EMPTY;

    public DBTool(String[] args) {
        for (String arg : args) {
            String key, value;
            // Splits at the first '='. Keys are lower-cased, so resultFile= matches "resultfile",
            // but values keep their case, so type and action values must match enum names exactly.
            final int index = arg.indexOf("=");
            // An '=' at position 0, or no '=' at all, leaves the whole argument as the key. For
            // example, "select a=1 from t" splits into key "select a", which matches no option, so
            // the full text becomes sqlFileOrCmd.
            if (index > 0 & index < arg.length()) {
                key = arg.substring(0, index).toLowerCase();
                value = arg.substring(index + 1);
            }
            else {
                key = arg;
                value = "";
            }

            if ("port".equals(key)) {
                // An empty port, instance, ssl or domain value is ignored and leaves the field
                // null. By contrast, user, pass, database and ip store an empty value, which then
                // passes the null checks in buildDriver.
                if (!"".equals(value)) {
                    port = value;
                    log("port '" + value + "'");
                }
            } else if ("pipe".equals(key)) {
                // parseBoolean gives true only for "true" in any case; any other value, including
                // an empty one, clears pipe.
                pipe = Boolean.parseBoolean(value);
                log("pipe " + pipe);
            } else if ("instance".equals(key)) {
                if (!"".equals(value)){
                    instance = value;
                    log("instance '" + value + "'");
                }
            } else if ("ssl".equals(key)) {
                if (!"".equals(value)) {
                    ssl = value;
                    log("ssl '" + value + "'");
                }
            }else if ("type".equals(key)) {
                // Enum.valueOf throws IllegalArgumentException for an unknown or empty name, and
                // DBBuilder catches it.
                type = Enum.valueOf(DBType.class, value);
                log("type '" + value + "'");
            } else if ("user".equals(key)) {
                user = value;
                log("user '" + value + "'");
            } else if ("pass".equals(key)) {
                // The password value itself is never written to the log.
                pass = value;
                log("password '*******'");
            } else if ("domain".equals(key)) {
                if (!"".equals(value)) {
                    domain = value;
                    log("domain '" + value + "'");
                }
            } else if ("database".equals(key)) {
                database = value;
                log("database '" + value + "'");
            } else if ("ip".equals(key)) {
                ip = value;
                log("ip '" + value + "'");
            } else if ("action".equals(key)) {
                action = Enum.valueOf(DBAction.class, value);
                log("action '" + value + "'");
            } else if ("resultfile".equals(key)){
                resultFile = value;
                log("resultFile '"+value+"'");
            } else {
                // Stores arg rather than key or value, so the original text keeps its case and any
                // '='.
                sqlFileOrCmd = arg;
                log("sql file or command: " + arg);
            }
        }
    }

    public void buildDriver() {
        // The settings are checked in this order, and only the first missing one is reported; null
        // means the option was never given.
        if (database == null) {
            throw new IllegalStateException("Database NAME must not be empty!");
        }
        if (user == null) {
            throw new IllegalStateException("Database USER must not be empty!");
        }
        if (pass == null) {
            throw new IllegalStateException("Database PASSWORD must not be empty!");
        }
        if (ip == null) {
            throw new IllegalStateException("Database IP must not be empty!");
        }
        if (type == null) {
            throw new IllegalStateException("Database TYPE must not be empty!");
        }

        try {
            switch (type){
                // PGSQL rejects domain, instance and pipe, which are used only in the MSSQL URL.
                case PGSQL:
                    if(domain!=null){
                        throw new IllegalStateException("Domain not supported with PGSQL!");
                    }if(instance!=null){
                        throw new IllegalStateException("Instance name not supported with PGSQL!");
                    }if(pipe){
                        throw new IllegalStateException("Named pipes not supported with PGSQL!");
                    }
                    // Loading the driver class runs its static setup, which registers it with
                    // DriverManager for later getConnection calls.
                    Class.forName("org.postgresql.Driver").newInstance();
                    break;
                case MSSQL:
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
                    break;
                case ORACLE:
                    Class.forName("oracle.jdbc.OracleDriver").newInstance();
                    break;
            }
        } catch (Exception e) {
            log("Unable to load driver: " + e);
            throw new IllegalStateException("Unable to load JDBC driver");
        }
    }

    public String getURL(boolean withDB) {
        String url = null;
        // For example, PGSQL with database "print" gives "/print" when withDB is true and
        // "/postgres" otherwise, while MSSQL gives ";databaseName=print" or nothing. withDB with a
        // null database also falls back to the server-level form.
        final String dbString = withDB && database != null ? (type == DBType.PGSQL ? "/" + database : ";databaseName=" + database) : (type == DBType.PGSQL ? "/postgres" : "");
        final String portString = port != null ? ":" + port : "";
        // The ssl suffix is appended only to PGSQL URLs.
        final String sslString = Boolean.parseBoolean(ssl)?"?ssl=true":"";

        switch (type){
            case PGSQL:
                url = "jdbc:postgresql://" + ip + portString + dbString + sslString;
                break;
            case MSSQL:
                // After the fixed properties, MSSQL appends instance, named pipe and domain in
                // that order; settings that are unset add nothing.
                final String instString = instance != null ? ";instanceName=" + instance : "";
                final String pipeString = pipe?";namedPipe=true":"";
                final String domainStrg = domain != null ? ";domain=" + domain : "";
                url = "jdbc:sqlserver://" + ip + portString + dbString + ";appName=SafeQ;ssl=request"+instString + pipeString + domainStrg;
                break;
        }

        // ORACLE has no case in the switch above, so it always reaches this throw.
        if (url == null) {
            throw new IllegalStateException("Database URL must not be empty!");
        }

        return url;
    }

    /**
     * Prefixes each message with the current epoch milliseconds and writes it to standard output.
     */
    void log(String text) {
        System.out.println(System.currentTimeMillis() + ": " + text);
    }

    //-------------- GETTERS
    public DBAction getAction() {
        return action;
    }

    public String getSqlFileOrCmd() {
        return sqlFileOrCmd;
    }

    /**
     * Builds a fresh URL on every call, so the IllegalStateException from getURL can escape before
     * any connection is attempted.
     */
    public Connection getConnection(boolean toDB) throws SQLException{
        return DriverManager.getConnection(getURL(toDB), user, pass);
    }

    public DBType getType(){
        return type;
    }

    public String getDBName() { return  database;}

    public String getResultFile(){
        return resultFile;
    }
}
