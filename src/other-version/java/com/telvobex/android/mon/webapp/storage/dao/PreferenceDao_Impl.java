/*
 * Implements PreferenceDao on a RoomDatabase, storing each Preference as an id plus user UUID, key
 * and value strings. Saving runs one INSERT OR REPLACE inside a transaction, through an adapter
 * built in the constructor. Reading binds the user UUID and key into a pooled two-argument query
 * and maps the first matching row back to a Preference. It then closes the cursor and releases the
 * query in a finally block.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvobex.android.mon.webapp.storage.entity.Preference;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PreferenceDao_Impl implements PreferenceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Preference> __insertionAdapterOfPreference;

  public PreferenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPreference = new EntityInsertionAdapter<Preference>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL. A nonzero id, such as 12, is written as given,
        // letting REPLACE overwrite the row it clashes with on a unique key.
        return "INSERT OR REPLACE INTO `Preference` (`id`,`userUUID`,`preferenceKey`,`preferenceValue`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Preference value) {
        // Each of the three strings binds NULL when it is null, so a preference without a value is
        // stored with a NULL value column.
        stmt.bindLong(1, value.getId());
        if (value.getUserUUID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserUUID());
        }
        if (value.getPreferenceKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPreferenceKey());
        }
        if (value.getPreferenceValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPreferenceValue());
        }
      }
    };
  }

  @Override
  public void setPreference(final Preference preference) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if insert returns; otherwise endTransaction rolls
    // the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPreference.insert(preference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Preference getPreferenceForUser(final String userUUID, final String key) {
    final String _sql = "SELECT * FROM Preference WHERE userUUID = ? AND preferenceKey = ?";
    // 2 is the number of ? placeholders. The pooled query must be released afterwards, which
    // happens in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userUUID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userUUID);
    }
    // Argument indexes follow placeholder order: 1 is the userUUID and 2 is the key.
    _argIndex = 2;
    // A null key or userUUID binds NULL, which no row equals in SQL, so the lookup returns null.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails at once if the table lacks a column that the mapping reads.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "userUUID");
      final int _cursorIndexOfPreferenceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "preferenceKey");
      final int _cursorIndexOfPreferenceValue = CursorUtil.getColumnIndexOrThrow(_cursor, "preferenceValue");
      final Preference _result;
      // If several rows match the user and key, only the first is used; no match gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpUserUUID;
        if (_cursor.isNull(_cursorIndexOfUserUUID)) {
          _tmpUserUUID = null;
        } else {
          _tmpUserUUID = _cursor.getString(_cursorIndexOfUserUUID);
        }
        final String _tmpPreferenceKey;
        if (_cursor.isNull(_cursorIndexOfPreferenceKey)) {
          _tmpPreferenceKey = null;
        } else {
          _tmpPreferenceKey = _cursor.getString(_cursorIndexOfPreferenceKey);
        }
        final String _tmpPreferenceValue;
        if (_cursor.isNull(_cursorIndexOfPreferenceValue)) {
          _tmpPreferenceValue = null;
        } else {
          _tmpPreferenceValue = _cursor.getString(_cursorIndexOfPreferenceValue);
        }
        // The three strings go through the constructor, and id is set afterwards from its own
        // column.
        _result = new Preference(_tmpUserUUID,_tmpPreferenceKey,_tmpPreferenceValue);
        _result.setId(_cursor.getInt(_cursorIndexOfId));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column is a plain string or integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
