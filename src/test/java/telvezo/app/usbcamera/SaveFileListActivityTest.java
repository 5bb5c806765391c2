package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

// SAVE_ROOT_PATH is fixed when CameraController loads, while Robolectric gives each test a new
// external storage folder: this class and SaveFileListEmptyFolderTest hold one test each.
@RunWith(RobolectricTestRunner.class)
public class SaveFileListActivityTest {

    /**
     * A null convertView makes the adapter build a new row.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsJpgAndMp4WithThumbnailsAndOpensOneThroughTheFileProvider() throws Exception {
        File dir = new File(CameraController.SAVE_ROOT_PATH);
        // mkdirs returns false when the folder already exists, so an existing folder also passes.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File jpg = new File(dir, "usbcamera20250101_120000.jpg");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File mp4 = new File(dir, "usbcamera20250101_120100.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // 8 bytes: a box size of 24 followed by the "ftyp" type. This is only a header, not a
            // playable video.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Not a JPG or an MP4, so it is not listed: the 3 rows are the JPEG and the two MP4 files.
        new File(dir, "notes.txt").createNewFile();
        // A video with no frame: its row gets no thumbnail.
        File bad = new File(dir, "usbcamera20250101_120200.mp4");
        // An empty file, which the retriever has no metadata or frame for.
        bad.createNewFile();
        // Robolectric has no video decoder: the retriever is handed this file's size, length and frame
        // (a size under the 96x96 thumbnail, whose frame path Robolectric serves).
        String path = mp4.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame is registered at 500000 µs, half of the 1000 ms duration given above.
        ShadowMediaMetadataRetriever.addFrame(path, 500000L,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        SaveFileListActivity activity = Robolectric.buildActivity(SaveFileListActivity.class).setup().get();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());

        // Thumbnails are made on a worker thread; rows show them once they are ready.
        long end = System.nanoTime() + 10_000_000_000L;
        int jpgRow = -1, badRow = -1;
        for (boolean ready = false; !ready; ) {
            assertTrue("thumbnails not ready", System.nanoTime() < end);
            Thread.sleep(20);
            // Runs the results that the worker posts to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            ready = true;
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = row(list, i);
                String name = ((TextView) row.findViewById(R.id.cell_text)).getText().toString();
                badRow = bad.getName().equals(name) ? i : badRow;
                // The bad row is exempt; every other row needs a drawable before the loop ends.
                ready &= badRow == i || ((ImageView) row.findViewById(R.id.cell_image)).getDrawable() != null;
                if (jpg.getName().equals(name)) {
                    jpgRow = i;
                }
            }
        }
        assertTrue(jpgRow >= 0);
        // A recycled row that showed the JPEG's thumbnail shows none for the file without one.
        View recycled = adapter.getView(badRow, row(list, jpgRow), list);
        assertNull(((ImageView) recycled.findViewById(R.id.cell_image)).getDrawable());

        list.performItemClick(row(list, jpgRow), jpgRow, jpgRow);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        // The receiving app can read the content URI only through this grant.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider resolves the URI to the saved file.
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            // The provider's query returns one row describing the file.
            assertTrue(c.moveToFirst());
            assertEquals(jpg.getName(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(jpg.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
