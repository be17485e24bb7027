/*
 * Stores and reads the central unit row of the CentralUnit table through a RoomDatabase. Every
 * write runs inside a transaction that is ended in finally, so a statement that throws leaves
 * nothing committed. Both reads share __firstRow, which maps only the first row of SELECT * FROM
 * CentralUnit. get wraps that query in a LiveData that recomputes whenever the table changes,
 * while getEntity runs the query once on the calling thread.
 */
package com.landalix.wsdevreg.database;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.Set;

public class CentralUnitDao_Impl implements CentralUnitDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCentralUnitEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public CentralUnitDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCentralUnitEntity = new EntityInsertionAdapter<CentralUnitEntity>(__db) {
      @Override
      public String createQuery() {
        // On a key conflict, OR REPLACE swaps out the old row instead of failing, so create also
        // serves to overwrite the stored unit.
        return "INSERT OR REPLACE INTO `CentralUnit`(`version`,`connected`,`id`,`name`,`lat`,`lon`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CentralUnitEntity value) {
        stmt.bindString(1, value.getVersion());
        // SQLite has no boolean type, so connected is written as 1 or 0 and read back as != 0 in
        // __firstRow.
        stmt.bindLong(2, value.getConnected() ? 1 : 0);
        stmt.bindString(3, value.getId());
        stmt.bindString(4, value.getName());
        stmt.bindDouble(5, value.getLat());
        stmt.bindDouble(6, value.getLon());
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM CentralUnit";
      }
    };
  }

  @Override
  public void create(CentralUnitEntity centralUnit) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfCentralUnitEntity.insert(centralUnit);
      // If this line is never reached, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    // The shared statement is acquired before the transaction and released in finally, so the next
    // call can reuse it even after a failure.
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
  public LiveData<CentralUnitEntity> get() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CentralUnit", 0);
    return new ComputableLiveData<CentralUnitEntity>() {
      private Observer _observer;

      @Override
      protected CentralUnitEntity compute() {
        // The observer is created and registered on the first compute only. It is registered
        // weakly, so it stays alive only as long as this LiveData holds it in _observer.
        if (_observer == null) {
          _observer = new Observer("CentralUnit") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate makes the LiveData run compute again, so observers get a fresh row
              // after any write to CentralUnit.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return __firstRow(_statement);
      }

      @Override
      protected void finalize() {
        // Every recompute reuses _statement, so it is released only when this object is collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public CentralUnitEntity getEntity() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CentralUnit", 0);
    try {
      return __firstRow(_statement);
    } finally {
      _statement.release();
    }
  }

  private CentralUnitEntity __firstRow(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // An empty table gives null, so callers of get and getEntity must handle the case where no
      // unit is stored.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      return new CentralUnitEntity(
          _cursor.getString(_cursor.getColumnIndexOrThrow("version")),
          _cursor.getInt(_cursor.getColumnIndexOrThrow("connected")) != 0,
          _cursor.getString(_cursor.getColumnIndexOrThrow("id")),
          _cursor.getString(_cursor.getColumnIndexOrThrow("name")),
          _cursor.getDouble(_cursor.getColumnIndexOrThrow("lat")),
          _cursor.getDouble(_cursor.getColumnIndexOrThrow("lon")));
    } finally {
      // The cursor is closed even when a column is missing and getColumnIndexOrThrow throws.
      _cursor.close();
    }
  }
}
