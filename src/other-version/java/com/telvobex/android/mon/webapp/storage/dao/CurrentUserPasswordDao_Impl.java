/*
 * Implements CurrentUserPasswordDao on a RoomDatabase with two statements set up once in the
 * constructor: an INSERT OR REPLACE adapter and a shared DELETE statement. Each operation runs in
 * its own transaction. endTransaction in finally commits only if setTransactionSuccessful was
 * reached, so an exception during the insert or delete rolls it back.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

import com.telvobex.android.mon.webapp.storage.entity.CurrentUserPassword;

public class CurrentUserPasswordDao_Impl implements CurrentUserPasswordDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfCurrentUserPassword;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public CurrentUserPasswordDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCurrentUserPassword = new EntityInsertionAdapter<CurrentUserPassword>(__db) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `CurrentUserPassword`(`userPassword`) VALUES (?)";
            }

            public void bind(SupportSQLiteStatement stmt, CurrentUserPassword value) {
                // Null is bound as SQL NULL, but userPassword is a @NonNull primary key, so a null
                // password makes the insert fail and its transaction roll back.
                if (value.userPassword == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.userPassword);
                }

            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                String query = "DELETE FROM CurrentUserPassword";
                return query;
            }
        };
    }

    public void setUserAsCurrent(CurrentUserPassword currentUserPassword) {
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfCurrentUserPassword.insert(currentUserPassword);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it goes back for reuse even when the delete throws.
        SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();

        try {
            stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(stmt);
        }

    }
}
