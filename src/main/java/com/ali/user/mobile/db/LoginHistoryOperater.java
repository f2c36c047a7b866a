/*
 * Stores the login history in a SQLite table keyed by account and login type, so saving the same
 * pair again replaces its row rather than adding one. getHistoryList reads one type's rows ordered
 * by login time, newest first. saveHistory and updateHistory write, deleteLoginHistory removes one
 * pair, and close releases the helper's database. The helper is made together with the instance,
 * so DataProviderFactory needs its data provider before one is created.
 */
package com.ali.user.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.login.history.LoginHistory;
import com.ali.user.mobile.login.history.LoginHistoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The login history in SQLite: one row per account and login type, the newest login first.
 */
public class LoginHistoryOperater implements LoginHistoryManager {

    private static final String DB_NAME = "aliuser_login_history.db";
    private static final String TABLE = "login_history";

    private final SQLiteOpenHelper mHelper = new SQLiteOpenHelper(
            DataProviderFactory.getApplicationContext(), DB_NAME, null, 1) {
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key is what makes the CONFLICT_REPLACE insert in saveHistory
            // act as an update.
            db.execSQL("CREATE TABLE " + TABLE + " (account TEXT NOT NULL, type TEXT NOT NULL,"
                    + " login_time INTEGER, head_img TEXT, PRIMARY KEY (account, type))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    };

    /** The accounts of one login type, the newest login first; empty, never null. */
    public List<LoginHistory> getHistoryList(String loginType) {
        List<LoginHistory> list = new ArrayList<LoginHistory>();
        // The column order here matches the cursor indexes read below: account 0, login_time 1,
        // type 2, head_img 3.
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE,
                new String[] {"account", "login_time", "type", "head_img"}, "type = ?",
                new String[] {loginType}, null, null, "login_time DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(new LoginHistory(cursor.getString(0), cursor.getLong(1), cursor.getString(2),
                        cursor.getString(3)));
            }
        } finally {
            // The cursor is closed in finally so that a failed read does not leave it open.
            cursor.close();
        }
        return list;
    }

    /** @return the number of rows deleted */
    public int deleteLoginHistory(String account, String loginType) {
        return mHelper.getWritableDatabase().delete(TABLE, "account = ? AND type = ?",
                new String[] {account, loginType});
    }

    /** Adds the account, or replaces its row with the new time and picture. */
    public void saveHistory(LoginHistory history) {
        // A null entry or an empty account writes nothing, so no row is stored with an empty
        // account key.
        if (history == null || TextUtils.isEmpty(history.loginAccount)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account", history.loginAccount);
        values.put("type", history.loginType);
        values.put("login_time", history.loginTime);
        values.put("head_img", history.headImg);
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void updateHistory(LoginHistory history) {
        saveHistory(history);
    }

    @Override
    public void close() {
        mHelper.close();
    }
}
