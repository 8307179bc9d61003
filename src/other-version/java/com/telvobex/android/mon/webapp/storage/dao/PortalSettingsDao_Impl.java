/*
 * Implements PortalSettingsDao on a RoomDatabase, storing PortalSettings as a node string and an
 * integer messageIdle. The insert and both delete statements are built once in the constructor,
 * and each write runs in its own transaction. The delete statements are shared, so each call
 * acquires one and releases it after the transaction ends. Reads come in two forms: a LiveData
 * that reruns a one-row query whenever the PortalSettings table is invalidated, and a blocking
 * call that maps every row into a list.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvobex.android.mon.webapp.storage.entity.PortalSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PortalSettingsDao_Impl implements PortalSettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PortalSettings> __insertionAdapterOfPortalSettings;

  private final SharedSQLiteStatement __preparedStmtOfDeletePortalSettingsForNode;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPortalSettings;

  public PortalSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPortalSettings = new EntityInsertionAdapter<PortalSettings>(__db) {
      @Override
      public String createQuery() {
        // REPLACE makes saving a node again overwrite the row it clashes with on a unique key.
        return "INSERT OR REPLACE INTO `PortalSettings` (`node`,`messageIdle`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PortalSettings value) {
        // A null node is bound as SQL NULL instead of being passed to bindString.
        if (value.node == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.node);
        }
        stmt.bindLong(2, value.getMessageIdle());
      }
    };
    // A shared parameterised delete; the node argument is bound after each acquire.
    this.__preparedStmtOfDeletePortalSettingsForNode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PortalSettings WHERE node = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPortalSettings = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PortalSettings";
        return _query;
      }
    };
  }

  @Override
  public void setPortalSettings(final PortalSettings portalSettings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPortalSettings.insert(portalSettings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePortalSettingsForNode(final String node) {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so it goes
    // back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePortalSettingsForNode.acquire();
    int _argIndex = 1;
    // Passing null binds NULL, and node = NULL matches nothing in SQL, so no rows are deleted.
    if (node == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, node);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePortalSettingsForNode.release(_stmt);
    }
  }

  // Same acquire, transaction and release order as the per-node delete, but with no argument to
  // bind.
  @Override
  public void deleteAllPortalSettings() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPortalSettings.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllPortalSettings.release(_stmt);
    }
  }

  @Override
  public LiveData<PortalSettings> getPortalSettings() {
    // LIMIT 1 without ORDER BY returns whichever row SQLite yields first, so with several nodes
    // stored the choice is not fixed.
    final String _sql = "SELECT * FROM PortalSettings LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The invalidation tracker reruns the callable after writes to the PortalSettings table, such
    // as setPortalSettings or either delete. The false argument means the query is not run inside
    // a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PortalSettings"}, false, new Callable<PortalSettings>() {
      @Override
      public PortalSettings call() throws Exception {
        // The cursor is opened and closed on every run, but the query statement is kept so that
        // later reruns can reuse it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfNode = CursorUtil.getColumnIndexOrThrow(_cursor, "node");
          final int _cursorIndexOfMessageIdle = CursorUtil.getColumnIndexOrThrow(_cursor, "messageIdle");
          final PortalSettings _result;
          // An empty table yields null, which the LiveData then delivers as its value.
          if(_cursor.moveToFirst()) {
            _result = new PortalSettings();
            if (_cursor.isNull(_cursorIndexOfNode)) {
              _result.node = null;
            } else {
              _result.node = _cursor.getString(_cursorIndexOfNode);
            }
            _result.setMessageIdle(_cursor.getInt(_cursorIndexOfMessageIdle));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The shared query statement is released only when this callable is finalized, because every
      // rerun of the LiveData uses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<PortalSettings> getAllPortalSettings() {
    final String _sql = "SELECT * FROM PortalSettings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfNode = CursorUtil.getColumnIndexOrThrow(_cursor, "node");
      final int _cursorIndexOfMessageIdle = CursorUtil.getColumnIndexOrThrow(_cursor, "messageIdle");
      // The list is sized from the row count up front. An empty table returns an empty list, not
      // null.
      final List<PortalSettings> _result = new ArrayList<PortalSettings>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once, beginning with
      // the first.
      while(_cursor.moveToNext()) {
        final PortalSettings _item;
        _item = new PortalSettings();
        if (_cursor.isNull(_cursorIndexOfNode)) {
          _item.node = null;
        } else {
          _item.node = _cursor.getString(_cursorIndexOfNode);
        }
        _item.setMessageIdle(_cursor.getInt(_cursorIndexOfMessageIdle));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed; the columns are a plain string and an integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
