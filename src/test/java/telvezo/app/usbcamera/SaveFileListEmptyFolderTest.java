/*
 * Checks that the saved-file list activity sets no list adapter, both when the save folder is
 * missing and when it exists but is empty.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveFileListEmptyFolderTest {
    @Test
    public void missingOrEmptyFolderShowsAnEmptyList() {
        File dir = new File(CameraController.SAVE_ROOT_PATH);
        // File.delete removes only an empty directory, so a save folder that still holds files
        // fails the test here instead of being silently kept.
        assertTrue(!dir.exists() || dir.delete());
        SaveFileListActivity activity = Robolectric.buildActivity(SaveFileListActivity.class).setup().get();
        assertNull(activity.getListView().getAdapter());

        // mkdirs returns false if the folder already exists, so this also proves the previous step
        // removed it.
        assertTrue(dir.mkdirs());
        activity = Robolectric.buildActivity(SaveFileListActivity.class).setup().get();
        assertNull(activity.getListView().getAdapter());
    }
}
