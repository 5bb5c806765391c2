/*
 * Checks that LicenseActivity shows the raw license resource by comparing the start of the shown
 * text with the resource's first line.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    @Test
    public void showsTheLicenseTextLineByLine() throws Exception {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.text_license)).getText().toString();
        String firstLine = new BufferedReader(new InputStreamReader(
                activity.getResources().openRawResource(R.raw.license))).readLine();
        // A non-empty first line keeps the startsWith check from passing on any text.
        assertTrue(firstLine.length() > 0);
        // The first line must be followed by a newline in the shown text.
        assertTrue(text, text.startsWith(firstLine + "\n"));
    }
}
