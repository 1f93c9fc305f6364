/*
 * Actions chosen with the action= argument, matched by their exact names.
 */
package com.bridalio.db.dbapi;

public enum DBAction {
    CREATE,
    TEST_EMPTY,
    TEST_SQ36,
    TEST_SQ4,
    TEST_DB,
    RUN_SQLFILE,
    RUN_SQLCMD
}
