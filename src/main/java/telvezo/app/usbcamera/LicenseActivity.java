/*
 * Shows the bundled license text and logs each lifecycle step through CameraController.log.
 * onCreate inflates the layout first, so onStart can find the text view, read the raw license
 * resource as UTF-8 and display it as compact HTML. The text is re-read and re-set on every start.
 */
package telvezo.app.usbcamera;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Displays the bundled software-license text.
 * <p>Reads the raw license resource at start and shows it in the license view.
 */
public class LicenseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CameraController.log("license on create");
        super.onCreate(savedInstanceState);
        setContentView(RD.layout("license"));
    }

    @Override
    protected void onDestroy() {
        CameraController.log("license on destroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        CameraController.log("license on pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        CameraController.log("license on resume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        CameraController.log("license on start");
        super.onStart();
        // The decor view can resolve text_license because setContentView already ran in onCreate.
        View decor = getWindow().getDecorView();
        InputStream in = getResources().openRawResource(RD.raw("license"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String s;
        StringBuilder sb = new StringBuilder();
        try {
            while ((s = reader.readLine()) != null) {
                // readLine strips line terminators, and HTML collapses newlines, so each line gets
                // an explicit break to keep its layout.
                sb.append(s).append("<BR>");
            }
        } catch (IOException e) {
            // On a read error the view keeps its earlier text, and the finally block still closes
            // the reader.
            return;
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        ((TextView) decor.findViewById(RD.id("text_license")))
                .setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
    }

    @Override
    protected void onStop() {
        CameraController.log("license on stop");
        super.onStop();
    }
}
