/*
 * Stores the call users of the other side of a ride in a local SQLite table. CallActivity reads
 * them to show names, and UsersUtils empties the table. One shared instance owns the open helper,
 * which creates the table on first use. getAllUsers returns the rows as QBUser objects with id,
 * login and full name only. saveAllUsers writes a whole batch inside one transaction.
 */
package com.jallavex.hifitravels.videocalling.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

/**
 * The call users of the other side of a ride (the opponents of a call), kept in SQLite.
 */
public class QbUsersDbManager {

    private static final String DB_NAME = "qb_users.db";
    private static final int DB_VERSION = 1;

    private static QbUsersDbManager instance;

    private final DbHelper dbHelper;

    private QbUsersDbManager(Context context) {
        dbHelper = new DbHelper(context);
    }

    public static synchronized QbUsersDbManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the long-lived instance does not hold on to an
            // activity.
            instance = new QbUsersDbManager(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<QBUser> getAllUsers() {
        ArrayList<QBUser> users = new ArrayList<>();
        // id is an INTEGER PRIMARY KEY and so stands for the rowid; users saved as 7 then 3 come
        // back as 3 then 7.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT id, login, full_name FROM users ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                QBUser user = new QBUser();
                user.setId(cursor.getInt(0));
                user.setLogin(cursor.getString(1));
                user.setFullName(cursor.getString(2));
                users.add(user);
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    /**
     * Stores the users, replacing one with the same id; deleteOld first empties the table.
     */
    public void saveAllUsers(ArrayList<QBUser> users, boolean deleteOld) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // everything, including the delete.
        db.beginTransaction();
        try {
            if (deleteOld) {
                db.execSQL("DELETE FROM users");
            }
            for (QBUser user : users) {
                // Because id is the key, saving id 5 twice in a batch leaves only the last values
                // for 5.
                db.execSQL("INSERT OR REPLACE INTO users (id, login, full_name) VALUES (?, ?, ?)",
                        new Object[]{user.getId(), user.getLogin(), user.getFullName()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, login TEXT, full_name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
