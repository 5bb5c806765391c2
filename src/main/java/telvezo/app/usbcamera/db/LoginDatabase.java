/*
 * Keeps a single saved login, a user name plus an encrypted password, in the LOGINNAME table of
 * the iftcam.db file shared with BillingTermDatabase. saveCredentials clears the table and then
 * inserts one row. The password is DES-encrypted with a key built from the device's ANDROID_ID,
 * Base64-encoded, and stored as a BLOB. getPassword reverses those steps. Any failure in key
 * building or in the cipher is swallowed, which surfaces as a null password or a false return.
 */
package telvezo.app.usbcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class LoginDatabase extends SQLiteOpenHelper {
    private static final String LOGIN_TABLE_NAME = "LOGINNAME";
    private static final String NAME_COLUMN = "NAME";
    private static final String PASSWD_COLUMN = "PASSWD";
    /**
     * Needed only by deriveKey, to reach the ContentResolver that holds ANDROID_ID.
     */
    private Context context;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public LoginDatabase(Context context) {
        super(context, "iftcam.db", null, 1);
        this.context = context;
    }

    /**
     * Expects the Base64 text bytes that encrypt produced, not raw ciphertext. If deriveKey
     * returned null, Cipher.init fails, and that failure, like a bad Base64 or padding error, ends
     * in a null result.
     */
    private String decrypt(byte[] encrypted) {
        try {
            // 共通鍵生成
            SecretKey key = deriveKey();

            // デコード処理
            byte[] enc = Base64.decode(encrypted, Base64.DEFAULT);

            Cipher cipher;
            cipher = Cipher.getInstance("DES");
            // 復号モードで初期化する
            cipher.init(Cipher.DECRYPT_MODE, key);
            // 暗号を復号する
            byte[] data  = cipher.doFinal(enc);

            // Decodes as UTF-8 to mirror the getBytes("UTF8") in encrypt.
            return new String(data, "UTF8");
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Result is Base64 text as bytes (Base64.DEFAULT adds line breaks, which decode accepts); null
     * on any failure, including a null key.
     */
    private byte[] encrypt(String src) {
        try {
            // 共通鍵生成
            SecretKey key = deriveKey();

            // バイト列に変換
            byte[] enc = src.getBytes("UTF8");

            Cipher cipher;
            cipher = Cipher.getInstance("DES");
            // 暗号化モードで初期化する
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // 暗号化する
            byte[] encrypted  = cipher.doFinal(enc);

            return Base64.encode(encrypted,  Base64.DEFAULT);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The key depends on ANDROID_ID, so if that value changes, previously saved passwords no
     * longer decrypt and getPassword yields null. Returns null if ANDROID_ID is null or yields
     * fewer than 8 bytes.
     */
    private SecretKey deriveKey() {
        // 端末のANDROID_IDから鍵を生成
        SecretKey ret = null;

        try {
            byte[] key = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF8");

            DESKeySpec keySpec = null;
            // DESKeySpec uses only the first 8 bytes of the array and throws if there are fewer.
            keySpec  = new DESKeySpec(key);
            SecretKeyFactory keyFactory = null;
            keyFactory = SecretKeyFactory.getInstance("DES");
            ret = keyFactory.generateSecret(keySpec);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * DB作成(テーブルを作成)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // PASSWD is a BLOB because encrypt returns a byte array.
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(LOGIN_TABLE_NAME).append(" (");
        sql.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ");
        sql.append(NAME_COLUMN).append(" TEXT, ");
        sql.append(PASSWD_COLUMN).append(" BLOB");
        sql.append(")");

        db.execSQL(sql.toString());
    }

    /**
     * DBバージョンアップ
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * iftcam.db is shared with BillingTermDatabase; the one that opens it second gets no onCreate.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        onCreate(db);
    }

    /**
     * No WHERE clause; returns the first non-null name. Because saveCredentials empties the table
     * first, there is normally at most one row.
     */
    public String getLoginName()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ").append(NAME_COLUMN).append(" FROM ");
        sql.append(LOGIN_TABLE_NAME);

        Cursor cursor = db.rawQuery(sql.toString(), null);

        String name = null;

        while(cursor.moveToNext()){
            name = cursor.getString(0);

            if (name != null) break;
        }
        cursor.close();

        return name;
    }

    /**
     * Tries each row with this name until one decrypts. The result is null when the name is null,
     * nothing matches, or every decryption fails.
     */
    public String getPassword(String name) {
        String ret = null;

        if (name == null) return ret;

        SQLiteDatabase db = getWritableDatabase();

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ").append(PASSWD_COLUMN).append(" FROM ");
        sql.append(LOGIN_TABLE_NAME);
        sql.append(" WHERE ").append(NAME_COLUMN).append(" = ?");

        Cursor cursor = db.rawQuery(sql.toString(), new String[] { name });

        while(cursor.moveToNext()){
            ret = decrypt(cursor.getBlob(0));

            if (ret != null) break;
        }
        cursor.close();

        return ret;
    }

    /**
     * All rows are deleted before encryption is attempted, so if encrypt fails the table is left
     * empty and false is returned. The insert result itself is not checked.
     */
    public boolean saveCredentials(String userId, String passwd) {
        SQLiteDatabase db = getWritableDatabase();

        if (db == null || userId == null || passwd == null) return false;

        // 今のデータは捨てる
        db.delete(LOGIN_TABLE_NAME, null, null);

        byte[] encrypted = encrypt(passwd);
        if (encrypted == null) return false;

        ContentValues cv = new ContentValues();
        cv.put(NAME_COLUMN, userId);
        cv.put(PASSWD_COLUMN, encrypted);
        db.insert(LOGIN_TABLE_NAME, null, cv);

        return true;
    }
}
