/*
 * Keeps the signed-in account in a single SQLite table, "user", which is created on first open
 * with no key or constraint. Nothing here inserts rows. GetUser reads back only the first row that
 * its query returns, and DeleteAll empties the table.
 */
package com.synolix.xciptv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database "xciptv": the signed-in user (username, password, server), one row.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * onUpgrade does nothing, so raising this number would keep the existing table exactly as it
     * is.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHandler(Context context) {
        super(context, "xciptv", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, never on later opens.
        db.execSQL("CREATE TABLE user (username TEXT, password TEXT, server TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The stored user, or null when nobody is signed in.
    public User GetUser() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT username, password, server FROM user", null)) {
            // moveToFirst is false on an empty table, which gives null. If there are several rows,
            // only the first one the query yields is read. The cursor is closed by
            // try-with-resources on both paths.
            return cursor.moveToFirst() ? new User(cursor.getString(0), cursor.getString(1), cursor.getString(2)) : null;
        }
    }

    public void DeleteAll() {
        // A null where clause deletes every row, so GetUser returns null afterwards.
        getWritableDatabase().delete("user", null, null);
    }
}
