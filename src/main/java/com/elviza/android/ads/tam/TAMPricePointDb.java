/*
 * Keeps a local SQLite table of price points (key name, encoded key name, float price) behind one
 * shared instance that getInstance creates and closeDb discards. Each read and write method is
 * synchronized on that instance and runs its work inside a transaction whose errors are logged and
 * swallowed, so callers get empty lists, null or 0 rather than exceptions. The two write paths
 * raise the updating flag for their duration and set cachedCount, which lets getCount skip the
 * query afterward. Schema creation is shared by the open helper and deleteAll, which rebuilds the
 * table instead of deleting rows.
 */
package com.elviza.android.ads.tam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elviza.android.ads.ChocolateLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class TAMPricePointDb {
    private static final String TAG = "PricePointDb";
    private static final int DB_VERSION = 1;

    private static TAMPricePointDb instance;
    private DbOpenHelper openHelper;
    private static final String TABLE_NAME = "price_point";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_KEY_NAME = "key_name";
    private static final String COLUMN_ENCODED_KEY_NAME = "encoded_key_name";
    private static final String COLUMN_PRICE = "price";

    /**
     * Set true at the start of deleteAll and insertPricePoints and cleared in their finally
     * blocks; isUpdating reads it without taking the monitor, so other threads can see a write in
     * progress while it holds the lock.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Null means the row count is unknown and getCount must query it; deleteAll sets it to 0 and
     * insertPricePoints sets it to the size of the batch it just wrote.
     */
    private Integer cachedCount;

    public class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            // The name and factory arguments are ignored: the file name always comes from
            // getDbName and no cursor factory is used.
            super(context, TAMPricePointDb.getDbName(), null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            createTable(sqLiteDatabase);
            createIndexes(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // An upgrade discards every stored row and recreates the schema, so the table stays
            // empty until price points are written again.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
    }

    public static class PricePoint {
        public int id;

        public String encodedKeyName;
        public String keyName;
        public float price;

        public PricePoint(String keyName, String encodedKeyName, float price) {
            this.keyName = keyName;
            this.encodedKeyName = encodedKeyName;
            this.price = price;
        }

        @Override
        public String toString() {
            return "id:" + this.id + " keyName: " + this.keyName + " encodedKeyName: " + this.encodedKeyName +
                " price: " + this.price;
        }

        public PricePoint() {}
    }

    /**
     * Closes the helper and clears the shared instance so the next getInstance builds a fresh
     * helper; does nothing when no instance exists.
     */
    public static synchronized void closeDb() {
        if (null != instance && null != instance.openHelper) {
            instance.openHelper.close();
            instance = null;
            ChocolateLogger.d(TAG, "database closed");
        }
    }

    /**
     * createTable and createIndexes log their own errors, so only opening the database or dropping
     * the table aborts the transaction, in which case endTransaction rolls back and cachedCount
     * keeps its old value.
     */
    public synchronized void deleteAll() {
        updating.set(true);
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            db.beginTransaction();

            dropTable(db);
            createTable(db);
            createIndexes(db);

            db.setTransactionSuccessful();
            cachedCount = 0;
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "deleteAll failed: ", e);
        } finally {
            try {
                if (null != db) db.endTransaction();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "", e);
            }
            // Cleared in finally so a failed rebuild cannot leave the flag stuck at true.
            updating.set(false);
        }
    }

    /**
     * Returns rows in the order the query yields them; if reading fails partway, the rows
     * collected before the error are still returned.
     */
    public synchronized List<PricePoint> getAllPricePoints() {
        SQLiteDatabase db = null;

        List<PricePoint> result = new ArrayList<PricePoint>();

        try {
            db = openHelper.getReadableDatabase();
            String sql = String.format("select * from " + TABLE_NAME);
            db.beginTransaction();
            Cursor c = db.rawQuery(sql, null);
            ContentValues values = new ContentValues();
            while (c.moveToNext()) {
                // The same ContentValues is refilled for each row, which is fine because
                // fromContentValues copies the values into a new PricePoint.
                DatabaseUtils.cursorRowToContentValues(c, values);
                result.add(fromContentValues(values));
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "getAllPricePoints failed: ", e);
        } finally {
            try {
                if (null != db) db.endTransaction();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "", e);
            }
        }
        return result;
    }

    public synchronized int getCount() {
        // The cached count is returned until a write replaces it or the instance is rebuilt.
        if (null != cachedCount) {
            return cachedCount;
        }

        SQLiteDatabase db = null;

        try {
            db = openHelper.getReadableDatabase();
            db.beginTransaction();
            String sql = String.format("select count(*) from " + TABLE_NAME);

            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();

            // On any failure cachedCount stays null, and the return below then gives 0 without
            // caching it, so the next call asks again.
            cachedCount = c.getInt(0);

            c.close();

            db.setTransactionSuccessful();
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "getPricePointBy failed : ", e);
        } finally {
            try {
                if (null != db) db.endTransaction();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "getPricePointBy", e);
            }
        }

        return null != cachedCount ? cachedCount : 0;
    }

    /**
     * keyName is matched against key_name and encodedKeyName against encoded_key_name; when
     * several rows match, only the first the cursor returns is used, and null means no match or an
     * error.
     */
    public synchronized PricePoint getPricePointBy(String keyName, String encodedKeyName) {
        SQLiteDatabase db = null;

        PricePoint result = null;
        try {
            db = openHelper.getReadableDatabase();
            String sql = String.format("select * from " + TABLE_NAME +
                    " where key_name = ? or encoded_key_name = ?");
            db.beginTransaction();
            // Both keys are bound as selection arguments rather than concatenated into the SQL.
            Cursor c = db.rawQuery(sql, new String[]{keyName, encodedKeyName});
            ContentValues values = new ContentValues();
            if (c.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(c, values);
                result = fromContentValues(values);
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "getPricePointBy failed : ", e);
        } finally {
            try {
                if (null != db) db.endTransaction();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "getPricePointBy", e);
            }
        }
        return result;
    }

    /**
     * All rows are written in one transaction; because toContentValues carries no id, each replace
     * adds a new row with a fresh autoincrement id, and the id it returns is stored back into the
     * caller's object. delayMillis sleeps after each row while the lock and transaction are held;
     * an interrupted sleep or any error rolls back the whole batch.
     */
    public synchronized void insertPricePoints(List<PricePoint> pricePoints, int delayMillis) {
        updating.set(true);
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = openHelper.getWritableDatabase();
            db.beginTransaction();
            for (PricePoint pp : pricePoints) {
                pp.id = (int) db.replace(TABLE_NAME, null, toContentValues(pp));
                ChocolateLogger.i(TAG, "inserted price point: " + pp);
                if (delayMillis > 0) {
                    Thread.sleep(delayMillis);
                }
                count++;
            }
            db.setTransactionSuccessful();

            // For example, three price points written after deleteAll give a cached count of 3.
            cachedCount = count;
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "insertPricePoint failed: ", e);
        } finally {
            try {
                if (null != db) db.endTransaction();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "", e);
            }
            updating.set(false);
        }
    }

    public boolean isUpdating() {
        return updating.get();
    }

    /**
     * Synchronized on the class, which is a different lock from the instance monitor that the data
     * methods use; the context passed on the first call is the one the helper keeps.
     */
    public synchronized static TAMPricePointDb getInstance(Context context) {
        if (null == instance) {
            instance = new TAMPricePointDb(context);
        }
        return instance;
    }

    private TAMPricePointDb(Context context) {
        openHelper = new DbOpenHelper(context, null, null, DB_VERSION);
    }

    /**
     * Errors are logged rather than thrown, so for example an existing table does not stop the
     * caller.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            String s = "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_KEY_NAME + " TEXT, " +
                    COLUMN_ENCODED_KEY_NAME + " TEXT, " +
                    COLUMN_PRICE + " REAL " +
                    "); ";
            db.execSQL(s);
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error creating database: ", e);
        }
    }

    /**
     * Each index has its own try block, so a failure on the first index still lets the second be
     * attempted.
     */
    private void createIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(String.format("CREATE INDEX %s ON %s(%s);",
                    TABLE_NAME + "_keyIndex",
                    TABLE_NAME,
                    COLUMN_KEY_NAME));
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error creating database index: ", e);
        }

        try {
            db.execSQL(String.format("CREATE INDEX %s ON %s(%s);",
                    TABLE_NAME + "_encodedKeyIndex",
                    TABLE_NAME,
                    COLUMN_ENCODED_KEY_NAME));
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error creating database index: ", e);
        }
    }

    private void dropTable(SQLiteDatabase db) {
        String s =
                "drop table if exists " + TABLE_NAME;
        db.execSQL(s);
    }

    private ContentValues toContentValues(PricePoint pricePoint) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY_NAME, pricePoint.keyName);
        cv.put(COLUMN_ENCODED_KEY_NAME, pricePoint.encodedKeyName);
        cv.put(COLUMN_PRICE, pricePoint.price);

        return cv;
    }

    /**
     * Rebuilds a PricePoint from a row copied by cursorRowToContentValues, converting the stored
     * id and price through getAsInteger and getAsFloat.
     */
    private PricePoint fromContentValues(ContentValues cv) {
        PricePoint pp = new PricePoint();
        pp.id = cv.getAsInteger(COLUMN_ID);
        pp.keyName = cv.getAsString(COLUMN_KEY_NAME);
        pp.encodedKeyName = cv.getAsString(COLUMN_ENCODED_KEY_NAME);
        pp.price = cv.getAsFloat(COLUMN_PRICE);

        return pp;
    }

    public static String getDbName() {
        return "elviza_tam_adapter.db";
    }
}
