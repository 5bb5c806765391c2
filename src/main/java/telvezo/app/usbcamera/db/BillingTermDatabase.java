/*
 * Stores one expiry timestamp per purchase name in the BILLING_TERM table of the iftcam.db file.
 * setExpireDate inserts a row, or hands off to updateExpireDate when a nonzero expiry already
 * exists, and both add thirty days to the value they are given before storing it. getExpireDate
 * reads the value back, using 0 for "no record". The table is created on every open, so it exists
 * no matter which helper first created the shared file.
 */
package telvezo.app.usbcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class BillingTermDatabase extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "BILLING_TERM";
    private static final String PURCHASE_NAME_COLUMN = "PURCHASE_NAME";
    private static final String EXPIRE_DATE_COLUMN = "EXPIRE_DATE";

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is larger than Integer.MAX_VALUE
     * (2,147,483,647); the L on the first factor keeps the whole product in long arithmetic so it
     * does not overflow.
     */
    private static final long THIRTY_DAYS_MILLIS = 30L * 24 * 60 * 60 * 1000;

    public BillingTermDatabase(Context context) {
        // Same file name and version as LoginDatabase, and onUpgrade does nothing, so both helpers
        // must keep version 1 in step.
        super(context, "iftcam.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CREATE TABLE IF NOT EXISTS makes this safe to run repeatedly, which onOpen relies on.
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        sql.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ");
        sql.append(PURCHASE_NAME_COLUMN).append(" TEXT, ");
        sql.append(EXPIRE_DATE_COLUMN).append(" NUMERIC");
        sql.append(")");

        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // iftcam.db is shared with LoginDatabase; the one that opens it second gets no onCreate.
    @Override
    public void onOpen(SQLiteDatabase db) {
        onCreate(db);
    }

    /**
     * Returns 0 for a null name or when no row matches, so 0 doubles as "not purchased" to callers
     * such as setExpireDate.
     */
    public long getExpireDate(String purchaseName) {
        if (purchaseName == null) return 0;

        long ret = 0;
        SQLiteDatabase db = getWritableDatabase();

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ").append(EXPIRE_DATE_COLUMN).append(" FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ").append(PURCHASE_NAME_COLUMN).append(" = ?");

        Cursor cursor = db.rawQuery(sql.toString(), new String[] { purchaseName });

        // If several rows share the name, the loop keeps the value of the last row read.
        while(cursor.moveToNext()){
            ret = cursor.getLong(0);
        }

        return ret;
    }

    /**
     * Decides between insert and update by whether getExpireDate is nonzero, so a name whose
     * stored expiry is 0 is treated as absent and gets an additional row. For example, passing
     * 1,000 stores 2,592,001,000.
     */
    public boolean setExpireDate(String purchaseName, long expireDate) {

        SQLiteDatabase db = getWritableDatabase();
        if (db == null || purchaseName == null) return false;

        // 既にある場合はアップデートですよ
        if (getExpireDate(purchaseName) != 0) {
            // Delegates so the thirty-day extension is applied in one place for the update path.
            return updateExpireDate(purchaseName, expireDate);
        }

        ContentValues cv = new ContentValues();

        cv.put(PURCHASE_NAME_COLUMN, purchaseName);
        cv.put(EXPIRE_DATE_COLUMN, expireDate + THIRTY_DAYS_MILLIS);
        db.insert(TABLE_NAME, null, cv);

        return true;
    }

    /**
     * Rewrites the expiry of every row with this name to expireDate plus thirty days. It returns
     * true even when no row matches and nothing changes.
     */
    public boolean updateExpireDate(String purchaseName, long expireDate) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null || purchaseName == null) return false;

        // アップデート
        ContentValues cv = new ContentValues();
        cv.put(EXPIRE_DATE_COLUMN, expireDate + THIRTY_DAYS_MILLIS);
        db.update(TABLE_NAME, cv, PURCHASE_NAME_COLUMN + " = ?", new String[] { purchaseName });

        return true;
    }
}
