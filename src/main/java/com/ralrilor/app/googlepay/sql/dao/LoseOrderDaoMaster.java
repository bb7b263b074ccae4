/*
 * Holds the schema version and the one DAO class for the LOSE_ORDER database, creates or drops its
 * table, and opens sessions. Constructing the master registers LoseOrderDao in the config map that
 * each new session copies from. DevOpenHelper opens the database at this schema version and
 * creates the table when the database is first created.
 */
package com.ralrilor.app.googlepay.sql.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 3): knows all DAOs.
 */
public class LoseOrderDaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the open helper and to the base master; raising it makes the open helper
     * treat existing databases as an older version.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        LoseOrderDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        LoseOrderDao.dropTable(db, ifExists);
    }

    public static abstract class DevOpenHelper extends DatabaseOpenHelper {

        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only for a new database, where the table
            // cannot exist yet.
            createAllTables(db, false);
        }
    }

    public LoseOrderDaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's Database interface and delegates to the
        // constructor below.
        this(new StandardDatabase(db));
    }

    public LoseOrderDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Must run before any session is created, because newSession passes daoConfigMap on to the
        // session, which looks up this class in it.
        registerDaoClass(LoseOrderDao.class);
    }

    public LoseOrderDaoSession newSession() {
        // The default session uses a session-wide identity scope, so loading the same key twice
        // within one session returns the same object.
        return new LoseOrderDaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    public LoseOrderDaoSession newSession(IdentityScopeType type) {
        return new LoseOrderDaoSession(this.db, type, this.daoConfigMap);
    }
}
