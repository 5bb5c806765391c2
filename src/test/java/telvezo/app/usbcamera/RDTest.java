package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RDTest {
    @Test
    public void resolvesNamesToTheIdsOfRAndTheApkResolvesThem() {
        int id = RD.string("app_name");
        assertEquals(R.string.app_name, id);
        assertEquals("USB Camera", RuntimeEnvironment.getApplication().getString(id));
        assertThrows(RuntimeException.class, () -> RD.string("no_such_string"));
    }
}
