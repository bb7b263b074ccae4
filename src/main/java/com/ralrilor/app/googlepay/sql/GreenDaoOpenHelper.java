/*
 * Opens the greenDAO database that holds LoseOrder records and, on a schema version change,
 * migrates it with MigrationHelper instead of using the development helper's own upgrade step. The
 * Context comes from PaySdk, so callers supply only a database name and an optional cursor
 * factory.
 */
package com.ralrilor.app.googlepay.sql;

import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;
import com.ralrilor.app.googlepay.sql.dao.LoseOrderDao;
import com.ralrilor.app.googlepay.sql.dao.LoseOrderDaoMaster;
import com.ralrilor.app.paylibrary.PaySdk;

import org.greenrobot.greendao.database.Database;

public class GreenDaoOpenHelper extends LoseOrderDaoMaster.DevOpenHelper {

  public GreenDaoOpenHelper(String name, SQLiteDatabase.CursorFactory factory) {
    super(PaySdk.getContext(), name, factory);
  }

  @Override
  public void onUpgrade(Database db, int oldVersion, int newVersion) {
    // Migrate existing tables while keeping their data
    MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
      @Override
      public void onCreateAllTables(Database db, boolean ifNotExists) {
        // MigrationHelper calls this after saving the old rows aside, so the new schema exists
        // before the rows are restored into it.
        LoseOrderDaoMaster.createAllTables(db, ifNotExists);
      }

      @Override
      public void onDropAllTables(Database db, boolean ifExists) {
        // Dropping first lets createAllTables rebuild the tables with the current columns.
        LoseOrderDaoMaster.dropAllTables(db, ifExists);
      }
    }, LoseOrderDao.class);
  }

}
