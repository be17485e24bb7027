/*
 * Builds the Room-backed SQLite store for two tables, CentralUnit and Slave, at schema version 1.
 * createOpenHelper hands a RoomOpenHelper delegate to the configured helper factory. That delegate
 * creates or drops the tables, checks an existing schema against the expected columns, and on open
 * stores the database and starts invalidation tracking before registered callbacks run. The DAO
 * getters each lazily build one instance bound to this database, and clearAllTables empties both
 * tables in one transaction.
 */
package com.landalix.wsdevreg.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class WSDatabase_Impl extends WSDatabase {
  /**
   * Set on first use by centralUnitDao; volatile so the unlocked null check there sees a fully
   * published instance from another thread.
   */
  private volatile CentralUnitDao _centralUnitDao;

  /**
   * Set on first use by slaveDao, under the same volatile and locking rules as _centralUnitDao.
   */
  private volatile SlaveDao _slaveDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version; the two hash strings go to RoomOpenHelper, which compares them
    // with the value stored in the database to decide whether the stored schema matches these
    // tables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CentralUnit` (`version` TEXT NOT NULL, `connected` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Slave` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `hum` TEXT NOT NULL, `tmp` TEXT NOT NULL, `rssi` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `state` INTEGER NOT NULL, `power` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // The single row with id 42 stores the same identity hash that is passed to RoomOpenHelper
        // below, so a later open can compare the two.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ded2ba84c6adfe67ba39d9c1f7ab23bf\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `CentralUnit`");
        _db.execSQL("DROP TABLE IF EXISTS `Slave`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered; otherwise each callback runs once,
        // in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before tracking starts and before callbacks run, so both can rely
        // on it already being set.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each expected column records name, type, not-null and primary-key position; position 1
        // marks id as the only key column and 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsCentralUnit = new HashMap<String, TableInfo.Column>(6);
        _columnsCentralUnit.put("version", new TableInfo.Column("version", "TEXT", true, 0));
        _columnsCentralUnit.put("connected", new TableInfo.Column("connected", "INTEGER", true, 0));
        _columnsCentralUnit.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsCentralUnit.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsCentralUnit.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsCentralUnit.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCentralUnit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCentralUnit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCentralUnit = new TableInfo("CentralUnit", _columnsCentralUnit, _foreignKeysCentralUnit, _indicesCentralUnit);
        final TableInfo _existingCentralUnit = TableInfo.read(_db, "CentralUnit");
        // Any difference in columns, types, nullability, keys, foreign keys or indices throws with
        // both descriptions, so queries never run against a mismatched table.
        if (!_infoCentralUnit.equals(_existingCentralUnit)) {
          throw new IllegalStateException("Migration didn't properly handle CentralUnit(com.landalix.wsdevreg.database.CentralUnitEntity).\n"
                  + " Expected:\n" + _infoCentralUnit + "\n"
                  + " Found:\n" + _existingCentralUnit);
        }
        final HashMap<String, TableInfo.Column> _columnsSlave = new HashMap<String, TableInfo.Column>(9);
        _columnsSlave.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSlave.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsSlave.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsSlave.put("hum", new TableInfo.Column("hum", "TEXT", true, 0));
        _columnsSlave.put("tmp", new TableInfo.Column("tmp", "TEXT", true, 0));
        _columnsSlave.put("rssi", new TableInfo.Column("rssi", "INTEGER", true, 0));
        _columnsSlave.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0));
        _columnsSlave.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsSlave.put("power", new TableInfo.Column("power", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSlave = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSlave = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSlave = new TableInfo("Slave", _columnsSlave, _foreignKeysSlave, _indicesSlave);
        final TableInfo _existingSlave = TableInfo.read(_db, "Slave");
        if (!_infoSlave.equals(_existingSlave)) {
          throw new IllegalStateException("Migration didn't properly handle Slave(com.landalix.wsdevreg.database.SlaveEntity).\n"
                  + " Expected:\n" + _infoSlave + "\n"
                  + " Found:\n" + _existingSlave);
        }
      }
    }, "ded2ba84c6adfe67ba39d9c1f7ab23bf", "56984bf27005efe6be1ed7ea84bd8500");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory chooses the concrete helper, and configuration.name sets the database
    // file it opens.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are notified only of changes to these two tables.
    return new InvalidationTracker(this, "CentralUnit","Slave");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the deletes, checkpoint and VACUUM below all block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CentralUnit`");
      _db.execSQL("DELETE FROM `Slave`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete throws, and rolls back unless setTransactionSuccessful was reached;
      // the full WAL checkpoint then writes the log back to the main file before compaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so when the caller holds an outer
      // transaction the tables are emptied but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CentralUnitDao centralUnitDao() {
    // The fast path skips the lock once the DAO exists; the second null check inside the lock
    // stops two racing threads from each building one.
    if (_centralUnitDao != null) {
      return _centralUnitDao;
    } else {
      synchronized(this) {
        if(_centralUnitDao == null) {
          _centralUnitDao = new CentralUnitDao_Impl(this);
        }
        return _centralUnitDao;
      }
    }
  }

  @Override
  public SlaveDao slaveDao() {
    // Same double-checked locking as centralUnitDao, guarded by the same lock on this database.
    if (_slaveDao != null) {
      return _slaveDao;
    } else {
      synchronized(this) {
        if(_slaveDao == null) {
          _slaveDao = new SlaveDao_Impl(this);
        }
        return _slaveDao;
      }
    }
  }
}
