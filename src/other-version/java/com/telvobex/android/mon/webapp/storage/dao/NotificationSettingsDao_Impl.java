/*
 * Implements NotificationSettingsDao on a RoomDatabase, mapping NotificationSettings objects to
 * and from the four-column NotificationSettings table. Writes go through one insertion adapter
 * built in the constructor and run inside a transaction. The read builds a fresh query, binds the
 * user UUID, and converts the first cursor row back into an object. The two Boolean flags are
 * stored as the integers 1 or 0, NULL is kept for an unset flag, and all three states are
 * converted back on read.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvobex.android.mon.webapp.storage.entity.NotificationSettings;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationSettingsDao_Impl implements NotificationSettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationSettings> __insertionAdapterOfNotificationSettings;

  public NotificationSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationSettings = new EntityInsertionAdapter<NotificationSettings>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, as for an unsaved object. Any other id, such as
        // 5, is written as given, so REPLACE overwrites a row that clashes with it on a unique
        // key.
        return "INSERT OR REPLACE INTO `NotificationSettings` (`id`,`userUUID`,`isDailyRefresherEnabled`,`askTurnOnNotificationsOnStart`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationSettings value) {
        // Parameter indexes are 1-based and follow the column order in the INSERT above.
        stmt.bindLong(1, value.getId());
        if (value.getUserUUID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserUUID());
        }
        // Three-state mapping: null stays NULL, true becomes 1 and false becomes 0.
        final Integer _tmp;
        if (value.getIsDailyRefresherEnabled() == null) {
          _tmp = null;
        } else {
          _tmp = value.getIsDailyRefresherEnabled() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        final Integer _tmp_1;
        if (value.getAskTurnOnNotificationsOnStart() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getAskTurnOnNotificationsOnStart() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
      }
    };
  }

  @Override
  public void setNotificationSettings(final NotificationSettings notificationSettings) {
    // Fails if the thread is inside a suspending transaction, where this blocking call must not
    // run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationSettings.insert(notificationSettings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public NotificationSettings getNotificationSettingsForUser(final String userUUID) {
    final String _sql = "SELECT * FROM NotificationSettings WHERE userUUID = ?";
    // Takes a pooled query with one bind argument. It must be released afterwards, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userUUID binds NULL. Since NULL = NULL is not true in SQL, no row matches and the
    // method returns null.
    if (userUUID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userUUID);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read right here and is closed in finally, together with releasing the pooled
    // query.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once and throw if a column is missing, so a schema
      // mismatch fails here instead of reading the wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "userUUID");
      final int _cursorIndexOfIsDailyRefresherEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDailyRefresherEnabled");
      final int _cursorIndexOfAskTurnOnNotificationsOnStart = CursorUtil.getColumnIndexOrThrow(_cursor, "askTurnOnNotificationsOnStart");
      final NotificationSettings _result;
      // Only the first row is mapped; an empty result gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpUserUUID;
        if (_cursor.isNull(_cursorIndexOfUserUUID)) {
          _tmpUserUUID = null;
        } else {
          _tmpUserUUID = _cursor.getString(_cursorIndexOfUserUUID);
        }
        // userUUID goes through the constructor, while id and both flags are set afterwards.
        _result = new NotificationSettings(_tmpUserUUID);
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsDailyRefresherEnabled)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsDailyRefresherEnabled);
        }
        final Boolean _tmpIsDailyRefresherEnabled;
        if (_tmp == null) {
          _tmpIsDailyRefresherEnabled = null;
        } else {
          // Any nonzero stored value reads as true; for example, 1 gives true and 0 gives false.
          _tmpIsDailyRefresherEnabled = _tmp != 0;
        }
        _result.setIsDailyRefresherEnabled(_tmpIsDailyRefresherEnabled);
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAskTurnOnNotificationsOnStart)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfAskTurnOnNotificationsOnStart);
        }
        final Boolean _tmpAskTurnOnNotificationsOnStart;
        if (_tmp_1 == null) {
          _tmpAskTurnOnNotificationsOnStart = null;
        } else {
          _tmpAskTurnOnNotificationsOnStart = _tmp_1 != 0;
        }
        _result.setAskTurnOnNotificationsOnStart(_tmpAskTurnOnNotificationsOnStart);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because the Boolean-to-integer mapping is done inline above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
