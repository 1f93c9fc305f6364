/*
 * Database kinds chosen with the type= argument, matched by their exact names.
 */
package com.bridalio.db.dbapi;

public enum  DBType {
    PGSQL,
    MSSQL,
    ORACLE
}
