/*
 * Keeps the sensor rows of the Slave table through a RoomDatabase. The insert and update adapters
 * both bind the nine columns through __bindSlave in one fixed order, and each write runs in its
 * own transaction. Statements built on SharedSQLiteStatement are acquired for each call and handed
 * back in finally. Every read maps cursor rows through __rows, either once on the caller's thread
 * or inside a LiveData that reruns the query whenever the table changes.
 */
package com.landalix.wsdevreg.database;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SlaveDao_Impl implements SlaveDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSlaveEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSlaveEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSlaveEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSlaveById;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public SlaveDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSlaveEntity = new EntityInsertionAdapter<SlaveEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here must match __bindSlave's slots 1 to 9, from id first to power
        // last. On a key conflict the existing row is replaced.
        return "INSERT OR REPLACE INTO `Slave`(`id`,`name`,`type`,`hum`,`tmp`,`rssi`,`updated`,`state`,`power`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SlaveEntity value) {
        __bindSlave(stmt, value);
      }
    };
    this.__deletionAdapterOfSlaveEntity = new EntityDeletionOrUpdateAdapter<SlaveEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so a delete matches on id alone, whatever the entity's other
        // fields hold.
        return "DELETE FROM `Slave` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SlaveEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSlaveEntity = new EntityDeletionOrUpdateAdapter<SlaveEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, so the transaction in updateSlave is not
        // marked successful and nothing is committed.
        return "UPDATE OR ABORT `Slave` SET `id` = ?,`name` = ?,`type` = ?,`hum` = ?,`tmp` = ?,`rssi` = ?,`updated` = ?,`state` = ?,`power` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SlaveEntity value) {
        __bindSlave(stmt, value);
        // Slot 10 gets the same id as slot 1, so an update rewrites the row in place and never
        // moves it to another id. An id that has no row changes nothing.
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfDeleteSlaveById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Slave WHERE id LIKE ?";
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Slave";
      }
    };
  }

  /**
   * Insert and update share this method, so both always write the same nine values into the same
   * slots.
   */
  private static void __bindSlave(SupportSQLiteStatement stmt, SlaveEntity value) {
    stmt.bindLong(1, value.getId());
    stmt.bindString(2, value.getName());
    stmt.bindString(3, value.getType());
    stmt.bindString(4, value.getHum());
    stmt.bindString(5, value.getTmp());
    stmt.bindLong(6, value.getRssi());
    // updated is the one column bound and read as a long; rssi and state go back into ints in
    // __rows.
    stmt.bindLong(7, value.getUpdated());
    stmt.bindLong(8, value.getState());
    stmt.bindString(9, value.getPower());
  }

  @Override
  public void insertSlave(SlaveEntity slaveEntity) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSlaveEntity.insert(slaveEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSlave(SlaveEntity slaveEntity) {
    __db.beginTransaction();
    try {
      // handle runs the DELETE for the entity's id; an id with no row deletes nothing and does not
      // throw.
      __deletionAdapterOfSlaveEntity.handle(slaveEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSlave(SlaveEntity slaveEntity) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSlaveEntity.handle(slaveEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSlaveById(int id) {
    // The id is bound after acquire and before execute. The statement is released in finally so
    // the next caller can acquire it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSlaveById.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSlaveById.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public SlaveEntity getSlaveById(int id) {
    // The rows come from __rows and only the first is returned; the result is null when nothing
    // matches.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Slave WHERE id LIKE ?", 1);
    _statement.bindLong(1, id);
    try {
      final List<SlaveEntity> _rows = __rows(_statement);
      return _rows.isEmpty() ? null : _rows.get(0);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<List<SlaveEntity>> getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Slave ORDER BY id", 0);
    return new ComputableLiveData<List<SlaveEntity>>() {
      private Observer _observer;

      @Override
      protected List<SlaveEntity> compute() {
        // The observer is registered on the first compute only. Each invalidation reruns compute,
        // so observers receive a freshly ordered list after any write to Slave.
        if (_observer == null) {
          _observer = new Observer("Slave") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return __rows(_statement);
      }

      @Override
      protected void finalize() {
        // Every recompute reuses _statement, so it is released only when this object is collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<SlaveEntity> getAllEntities() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Slave ORDER BY id", 0);
    try {
      return __rows(_statement);
    } finally {
      _statement.release();
    }
  }

  private List<SlaveEntity> __rows(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // getCount sizes the list up front; an empty table gives an empty list, never null.
      final List<SlaveEntity> _result = new ArrayList<SlaveEntity>(_cursor.getCount());
      // Starting before the first row, moveToNext visits each row once, in the id order set by the
      // callers' ORDER BY.
      while (_cursor.moveToNext()) {
        _result.add(new SlaveEntity(
            _cursor.getInt(_cursor.getColumnIndexOrThrow("id")),
            _cursor.getString(_cursor.getColumnIndexOrThrow("name")),
            _cursor.getString(_cursor.getColumnIndexOrThrow("type")),
            _cursor.getString(_cursor.getColumnIndexOrThrow("hum")),
            _cursor.getString(_cursor.getColumnIndexOrThrow("tmp")),
            _cursor.getInt(_cursor.getColumnIndexOrThrow("rssi")),
            _cursor.getLong(_cursor.getColumnIndexOrThrow("updated")),
            _cursor.getInt(_cursor.getColumnIndexOrThrow("state")),
            _cursor.getString(_cursor.getColumnIndexOrThrow("power"))));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
