/*
 * Checks that LoginDatabase and BillingTermDatabase work on one shared database file in either
 * opening order. Two helpers save and read back through each class, and the two tests run them in
 * opposite orders. A third test checks that a fresh database returns null for login lookups.
 */
package telvezo.app.usbcamera.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LoginDatabase and BillingTermDatabase share iftcam.db; each must work whichever opens it first. */
@RunWith(RobolectricTestRunner.class)
public class SharedDatabaseTest {
    /**
     * 30 days is 2,592,000,000 ms, above the int range, so the product starts from a long.
     */
    private static final long THIRTY_DAYS_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A device always has an ANDROID_ID, the key of the password cipher; Robolectric has none.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c71d04b8e56");
    }

    private void loginSavesAndReadsBack() {
        LoginDatabase db = new LoginDatabase(context);
        assertTrue(db.saveCredentials("user1", "secret-pass"));
        assertEquals("user1", db.getLoginName());
        assertEquals("secret-pass", db.getPassword("user1"));
        // A name other than the saved one gets no password.
        assertNull(db.getPassword("someone-else"));
        // The password is stored encrypted, not as its plain text.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT PASSWD FROM LOGINNAME", null)) {
            assertTrue(c.moveToFirst());
            // Read straight from the table, the stored bytes must differ from the plain password.
            assertNotEquals("secret-pass", new String(c.getBlob(0)));
        }
    }

    private void billingTermSavesAndReadsBack() {
        BillingTermDatabase db = new BillingTermDatabase(context);
        // An unknown term name reads as 0.
        assertEquals(0, db.getExpireDate("regular"));
        assertTrue(db.setExpireDate("regular", 1000L));
        // The stored expiry is the given time plus thirty days: 1000 becomes 2,592,001,000.
        assertEquals(1000L + THIRTY_DAYS_MILLIS, db.getExpireDate("regular"));
        assertTrue(db.setExpireDate("regular", 2000L));
        // A second save replaces the first: 2000 becomes 2,592,002,000, not added to the old date.
        assertEquals(2000L + THIRTY_DAYS_MILLIS, db.getExpireDate("regular"));
    }

    @Test
    public void loginFirstThenBillingTerm() {
        loginSavesAndReadsBack();
        billingTermSavesAndReadsBack();
    }

    @Test
    public void billingTermFirstThenLogin() {
        billingTermSavesAndReadsBack();
        loginSavesAndReadsBack();
    }

    @Test
    public void noStoredLoginReturnsNothing() {
        LoginDatabase db = new LoginDatabase(context);
        assertNull(db.getLoginName());
        assertNull(db.getPassword("user1"));
        // A null name returns null, not an exception.
        assertNull(db.getPassword(null));
    }
}
