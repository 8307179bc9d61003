/*
 * Implements CurrentUserUUIDDao on a RoomDatabase, with one insert adapter and one shared delete
 * statement, both built once in the constructor. Each call first asserts it is not inside a
 * suspending transaction. It then runs its statement in a transaction that commits only if
 * setTransactionSuccessful is reached; if the statement throws, endTransaction rolls it back.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvobex.android.mon.webapp.storage.entity.CurrentUserUUID;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CurrentUserUUIDDao_Impl implements CurrentUserUUIDDao {
  private final RoomDatabase __db;

  // Binds a CurrentUserUUID's userUUID into an INSERT OR REPLACE statement.
  private final EntityInsertionAdapter<CurrentUserUUID> __insertionAdapterOfCurrentUserUUID;

  // A reused DELETE statement. Every acquire must be paired with a release so that later calls can
  // share it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CurrentUserUUIDDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCurrentUserUUID = new EntityInsertionAdapter<CurrentUserUUID>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `CurrentUserUUID` (`userUUID`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CurrentUserUUID value) {
        // A null userUUID is bound as SQL NULL instead of being passed to bindString.
        if (value.userUUID == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.userUUID);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CurrentUserUUID";
        return _query;
      }
    };
  }

  @Override
  public void setUserAsCurrent(final CurrentUserUUID currentUserUUID) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCurrentUserUUID.insert(currentUserUUID);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // No type converters are needed because the single column is a plain string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
