/*
 * Keeps ad-auction tracking records in a local SQLite database with two tables: one row per
 * auction, and one row per auction item that points to its auction's key. A single shared
 * instance, built by getInstance and cleared by closeDb, owns an SQLiteOpenHelper that creates the
 * tables and then the indexes when the file is first opened. Writers turn the model objects into
 * ContentValues and insert them inside a transaction. Readers rebuild Auction objects, and
 * getAllAuctions also nests each auction's items. Every public instance method is synchronized on
 * the instance, so the helper is never used by two callers at once.
 */
package com.elviza.android.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TrackingDb {

    private static final String tag = "TrackingDb";

    /**
     * Passed to the helper as the schema version; raising it makes existing databases go through
     * onUpgrade on their next open.
     */
    private static final int dbVersion = 1;
    /**
     * Holds aucPkId (AUTOINCREMENT key), auctionId and sdkVersion; the aucPkId value is what items
     * store to link back to their auction.
     */
    private static final String auctionTable = "chocolate_auction";

    /**
     * One row per tracked event; its aucPkId column holds the owning auction's key and its own key
     * column is "id".
     */
    private static final String auctionItemTable = "chocolate_auction_item";



    /**
     * Created lazily by getInstance and set back to null by closeDb, so the next getInstance
     * builds a fresh helper.
     */
    private static TrackingDb instance;

    private DbOpenHelper dbHelper;

    /**
     * The name and factory arguments are passed as null because DbOpenHelper ignores them.
     */
    private TrackingDb(Context context) {
        dbHelper = new DbOpenHelper(context, null, null, dbVersion);
    }

    /**
     * Non-static inner class, so onCreate can reach the enclosing TrackingDb through
     * TrackingDb.this and call its private create methods.
     */
    public class DbOpenHelper extends android.database.sqlite.SQLiteOpenHelper {
        public DbOpenHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
            // The file name always comes from getDbName and the cursor factory is always null,
            // whatever the caller passed in.
            super(context, getDbName(), null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create your tables here
            runCreateTables(TrackingDb.this, db);
            // Indexes are created after the tables because each CREATE INDEX names a table that
            // must already exist.
            runCreateIndexes(TrackingDb.this, db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The rebuild goes through onCreate, whose create steps catch and log their own errors
            // instead of throwing them out of the upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + auctionTable);
            onCreate(db);
        }
    }

    /**
     * Static bridges that let the helper reach the private createTables and createIndexes methods.
     */
    public static void runCreateTables(TrackingDb trackingDb, SQLiteDatabase db) {
        trackingDb.createTables(db);
    }

    public static void runCreateIndexes(TrackingDb trackingDb, SQLiteDatabase db) {
        trackingDb.createIndexes(db);
    }

    /**
     * Each index is built in its own try block, so a failure on one does not stop the other; the
     * auctionId index serves getAuctionByAuctionId and the aucPkId index serves getAuctionItems.
     */
    private void createIndexes(SQLiteDatabase db) {
        // Placeholders are index name, table and column, giving for example "CREATE INDEX
        // <auctionIdIndex> ON <auctionTable>(auctionId);".
        String fmt = "CREATE INDEX %s ON %s(%s);";

        try {
            String idx = TrackingDb.auctionIdIndex;
            String sql = String.format(fmt, idx, TrackingDb.auctionTable, "auctionId");

            db.execSQL(sql);
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error creating database index: ", ignored);
        }

        try {
            String idx = TrackingDb.auctionPkIndex;
            String sql = String.format(fmt, idx, TrackingDb.auctionItemTable, "aucPkId");

            db.execSQL(sql);
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error creating database index: ", ignored);
        }
    }

    /**
     * Mirrors createIndexes: each DROP INDEX has its own try block, so a missing first index still
     * lets the second be dropped.
     */
    private void dropIndexes(SQLiteDatabase db) {
        try {
            String sql = "drop INDEX " + TrackingDb.auctionIdIndex;

            db.execSQL(sql);
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error dropping database index: ", ignored);
        }

        try {
            String sql = "drop INDEX " + TrackingDb.auctionPkIndex;
            db.execSQL(sql);
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error dropping database index: ", ignored);
        }
    }


    /**
     * Locks the class, the same lock getInstance uses, so closing cannot interleave with lazy
     * creation; does nothing when no instance exists.
     */
    public static synchronized void closeDb() {
        if(instance != null && instance.dbHelper != null) {

            instance.dbHelper.close();
            instance = null;
            ChocolateLogger.d(tag, "database closed");
        }
    }


    /**
     * "if exists" lets this run on a half-built schema; deleteAllAuctions calls it right before
     * createTables.
     */
    private void dropTables(SQLiteDatabase db) {

        String sql = "drop table if exists " + auctionTable;
        db.execSQL(sql);

        sql = "drop table if exists " + auctionItemTable;
        db.execSQL(sql);
    }

    /**
     * An auction row plus, after getAllAuctions, the items that reference its key.
     */
    public static class Auction {
        public Auction() {
            items = new ArrayList<AuctionItem>(32);
        }

        /**
         * Mirrors aucPkId; 0 means not stored yet, and createAuction returns early for any other
         * value.
         */
        public int primaryKey;
        public String auctionId;
        public String sdkVersion;

        public List<AuctionItem> items;
    }

    public static class AuctionItem {
        public int rowId;
        /**
         * Filled by createAuctionItem with the key of the auction found or created for this item's
         * auctionId.
         */
        public int auctionPrimaryKey;

        public String partnerId;
        public String measure;
        public String responseTime;
        /**
         * Stored in the column named "yield".
         */
        public String yieldValue;
        public String pri;
        public String auctionId;
        public String auctionSecret;
        public String timestamp;


        // extras
        public String extra1;
        /**
         * In TrackingHelper, extra1 carries the URL the payload is posted to, extra2 a GDPR status
         * number as text, and extra3 a JSON object with optional pfr and bidder keys.
         */
        public String extra2;
        public String extra3;

    }

    public static final String getDbName() {
        return "chocolate_mediation_history.db";
    }


    /**
     * Inserts the auction once and writes the new row id back into primaryKey; if replace fails it
     * returns -1, which is stored as the key. Errors are logged, not thrown.
     */
    public synchronized void createAuction(Auction auction) {

        if (auction.primaryKey != 0) {
            // item already stored
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = auctionToValues(auction);

            // auctionToValues leaves out aucPkId, so AUTOINCREMENT assigns a new key and each call
            // adds a row.
            long rowId = db.replace(auctionTable, null, values);

            db.setTransactionSuccessful();

            auction.primaryKey = (int) rowId;

            ChocolateLogger.i(tag, "inserted auction: rowId: "  + rowId);
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error in storing: ", ignored);
        }
        finally {
            // endTransaction commits only when setTransactionSuccessful was reached; after an
            // exception it rolls the insert back.
            if(db != null) {
                try { db.endTransaction(); } catch(Exception ignored){}
            }
        }
    }

    /**
     * Finds the auction by the item's auctionId, creating it stamped with the SDK version if
     * absent, then inserts the item under that auction's key. Example: the first item for auction
     * "A" creates auction row 1, and a second item for "A" finds row 1 and reuses key 1.
     */
    public synchronized void createAuctionItem(AuctionItem auctionItem) {
        if (auctionItem.rowId != 0) {
            // item already stored
            return;
        }

        Auction auction = getAuctionByAuctionId(auctionItem.auctionId);

        if (auction == null) {
            auction = new Auction();
            auction.sdkVersion = LVDOConstants.SDK_VERSION;
            auction.auctionId = auctionItem.auctionId;

            createAuction(auction);
        }

        auctionItem.auctionPrimaryKey = auction.primaryKey;


        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = auctionItemToValues(auctionItem);

            long rowId = db.replace(auctionItemTable, null, values);

            db.setTransactionSuccessful();

            auctionItem.rowId = (int) rowId;

            ChocolateLogger.i(tag, "inserted auction item: rowId: "  + rowId);
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error in storing: ", ignored);
        }
        finally {
            if(db != null) {
                try { db.endTransaction(); } catch(Exception ignored){}
            }
        }
    }

    /**
     * Returns max(aucPkId) over the remaining auction rows; an empty table yields SQL NULL, which
     * getInt reads as 0, and any error also gives 0.
     */
    private int getCurrentPrimaryKey(SQLiteDatabase db) {
        int result = 0;

        try {
            Cursor c = db.rawQuery(String.format("select max(aucPkId) from " + auctionTable), null);

            if(c != null) {
                c.moveToFirst();
                result = c.getInt(0);
            }

            c.close();
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag,	"getCurrentPrimaryKey(): ", ignored);

        }

        return result;
    }


    /**
     * Empties both tables in one transaction and returns how many item rows were removed, or 0 on
     * error. The key maximum is read before deleting because the delete leaves nothing to measure.
     */
    public synchronized int deleteAllAuctions() {
        SQLiteDatabase db = null;
        int numDeletedItems = 0;

        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            int pkCount = getCurrentPrimaryKey(db);
            // The where-clause "1" is true for every row, which makes delete report the count of
            // removed rows.
            int numDeletedEnclosures = db.delete(auctionTable, "1", null);
            numDeletedItems = db.delete(auctionItemTable, "1", null);

            ChocolateLogger.d(tag, "pk max: " + pkCount + " deleted " + numDeletedEnclosures + " auctions. " + numDeletedItems + " auction items.");



            // recreate the tables once the primary key has grown past 64
            if(pkCount > 64) {
                // Dropping an AUTOINCREMENT table also removes its sequence entry and its indexes,
                // so new keys start again from 1 and the indexes must be rebuilt. Example: max key
                // 70 leads to a rebuild, while 64 only deletes rows.
                dropTables(db);
                createTables(db);
                createIndexes(db);
            }

            db.setTransactionSuccessful();

        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error in deleting all rss: ", ignored);
            // Returning here still runs the finally block, so the transaction is ended and rolled
            // back.
            return 0;
        }
        finally {
            if(db != null) {
                try { db.endTransaction(); } catch(Exception ignored){}
            }
        }

        return numDeletedItems;
    }

    /**
     * Loads every auction and, for each, its items through getAuctionItems, which opens a
     * transaction nested inside this one. On error the list may hold the auctions read before the
     * failure.
     */
    public synchronized List<Auction> getAllAuctions() {
        ArrayList<Auction> result = new ArrayList<Auction>();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = String.format("select * from " + auctionTable);

            db.beginTransaction();

            Cursor c = db.rawQuery(sql, null);

            ContentValues contentValues = new ContentValues();

            while(c.moveToNext()) {
                // The same ContentValues is reused for every row; each row overwrites all its
                // columns, and values arrive as strings that getAsInteger later parses.
                DatabaseUtils.cursorRowToContentValues(c, contentValues);

                final Auction auction = auctionFromValues(contentValues);

                result.add(auction);

                auction.items.addAll(getAuctionItems(auction.primaryKey));
            }

            c.close();

            db.setTransactionSuccessful();
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error in getting all auctions: ", ignored);
        }
        finally {
            if(db != null) {
                try { db.endTransaction(); } catch(Exception ignored){}
            }
        }

        return result;
    }

    /**
     * Returns the first row whose auctionId matches, or null when none matches or the query fails;
     * the items list is left empty.
     */
    public synchronized Auction getAuctionByAuctionId(String auctionId) {
        Auction result = null;

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = "select * from " + auctionTable + " where auctionId = ?";

            db.beginTransaction();

            Cursor c = db.rawQuery(sql, new String[] { String.valueOf(auctionId) });

            ContentValues contentValues = new ContentValues();

            if(c.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(c, contentValues);

                result = auctionFromValues(contentValues);
            }

            c.close();

            db.setTransactionSuccessful();
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error in getting auction: ", ignored);
        }
        finally {
            if(db != null) {
                try { db.endTransaction(); } catch(Exception ignored){}
            }
        }

        return result;
    }


    /**
     * Locked on the class so two threads cannot each create an instance; the context is handed to
     * the helper.
     */
    public static synchronized TrackingDb getInstance(Context context) {
        if(instance == null) {
            instance = new TrackingDb(context);
        }

        return instance;
    }

    /**
     * Both CREATE TABLE statements share one try block, so if the first fails the second is not
     * run; either failure is logged rather than thrown.
     */
    private void createTables(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE " + auctionTable + " ( aucPkId INTEGER PRIMARY KEY AUTOINCREMENT,auctionId TEXT, sdkVersion TEXT )";

            db.execSQL(sql);

            sql = "CREATE TABLE " + auctionItemTable + " ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "aucPkId INTEGER DEFAULT 0, " +
                    "partnerId TEXT, " +
                    "measure TEXT, " +
                    "responseTime TEXT, " +
                    "yield TEXT, " +
                    "pri TEXT, " +
                    "auctionId TEXT, " +
                    "auctionSecret TEXT, " +
                    "timestamp TEXT, " +
                    "extra1 TEXT, " +
                    "extra2 TEXT, " +
                    "extra3 TEXT " +
                    "); ";

            db.execSQL(sql);
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error creating database.  Very bad: ", ignored);
        }
    }



    /**
     * Built only from constant strings, so these are compile-time constants and their place after
     * the methods that read them does not matter.
     */
    private final static String auctionIdIndex = auctionTable + "_auctionIdIndex";
    private final static String auctionPkIndex = auctionItemTable + "_aucPkIdIndex";

    /**
     * Maps a row of the item table back to an AuctionItem; the "id" column becomes rowId and
     * "yield" becomes yieldValue.
     */
    private AuctionItem auctionItemFromValues(ContentValues values) {
        AuctionItem result = new AuctionItem();

        result.auctionPrimaryKey = values.getAsInteger("aucPkId");
        result.auctionId = values.getAsString("auctionId");
        result.auctionSecret = values.getAsString("auctionSecret");
        result.rowId = values.getAsInteger("id");
        result.measure = values.getAsString("measure");
        result.partnerId = values.getAsString("partnerId");
        result.pri = values.getAsString("pri");
        result.responseTime = values.getAsString("responseTime");
        result.timestamp = values.getAsString("timestamp");
        result.yieldValue = values.getAsString("yield");

        result.extra1 = values.getAsString("extra1");
        result.extra2 = values.getAsString("extra2");
        result.extra3 = values.getAsString("extra3");

        return result;
    }

    /**
     * Leaves out "id", so AUTOINCREMENT assigns the row key when replace inserts it.
     */
    private ContentValues auctionItemToValues(AuctionItem auctionItem) {
        ContentValues result = new ContentValues();

        result.put("aucPkId", auctionItem.auctionPrimaryKey);
        result.put("auctionId", auctionItem.auctionId);
        result.put("auctionSecret", auctionItem.auctionSecret);

        result.put("extra1", auctionItem.extra1);
        result.put("extra2", auctionItem.extra2);
        result.put("extra3", auctionItem.extra3);
        result.put("measure", auctionItem.measure);
        result.put("partnerId", auctionItem.partnerId);
        result.put("pri", auctionItem.pri);
        result.put("responseTime", auctionItem.responseTime);
        result.put("timestamp", auctionItem.timestamp);
        result.put("auctionSecret", auctionItem.auctionSecret);
        result.put("yield", auctionItem.yieldValue);

        return result;
    }

    /**
     * Only the three auction columns are read; items stay empty until getAllAuctions adds them.
     */
    private Auction auctionFromValues(ContentValues values) {
        Auction result = new Auction();

        result.auctionId = values.getAsString("auctionId");
        result.primaryKey = values.getAsInteger("aucPkId");
        result.sdkVersion = values.getAsString("sdkVersion");

        return result;
    }


    /**
     * aucPkId is left out so the database picks the key.
     */
    private ContentValues auctionToValues(Auction auction) {
        ContentValues result = new ContentValues();

        result.put("auctionId", auction.auctionId);
        result.put("sdkVersion", auction.sdkVersion);

        return result;
    }


    /**
     * Returns all items pointing at the given auction key, or the rows read so far if the query
     * fails. The key is an int, so concatenating it into the SQL adds only digits.
     */
    private List<AuctionItem> getAuctionItems(int primaryKey) {
        ArrayList<AuctionItem> result = new ArrayList<AuctionItem>();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = String.format("select * from " + auctionItemTable + " where aucPkId = " + primaryKey);

            db.beginTransaction();

            Cursor c = db.rawQuery(sql, null);

            ContentValues contentValues = new ContentValues();

            while(c.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(c, contentValues);

                result.add(auctionItemFromValues(contentValues));
            }

            c.close();

            db.setTransactionSuccessful();
        }
        catch(Throwable ignored) {
            ChocolateLogger.e(tag, "Error in getting auction items: ", ignored);
        }
        finally {
            if(db != null) {
                try { db.endTransaction(); } catch(Exception ignored){}
            }
        }

        return result;
    }

}
