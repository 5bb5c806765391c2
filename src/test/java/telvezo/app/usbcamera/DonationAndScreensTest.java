/*
 * Checks that the donation dialog opened from the menu shows three visible donate buttons. It also
 * checks that clicking each one, with billing unavailable, shows the billing-setup failure toast.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import telvezo.host.DeviceHost;

/** The donation screen as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class})
public class DonationAndScreensTest {
    private final DeviceHost host = new DeviceHost();

    @After
    public void finish() {
        host.finish();
    }

    // Idling the main looper lets the fragment transaction commit, so the tagged dialog fragment
    // can be found.
    private Dialog shownDialog(String tag) {
        DeviceHost.idle();
        DialogFragment f = (DialogFragment) host.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getDialog();
    }

    @Test
    public void donationButtonsReportThatBillingIsUnavailable() {
        MainActivity activity = host.launch();
        host.selectMenuItem("menu_donation");
        Dialog dialog = shownDialog("donation");
        String[] buttons = {"btnDonateLite", "btnDonateBasic", "btnDonatePremium"};
        for (String id : buttons) {
            Button button = dialog.findViewById(RD.id(id));
            assertEquals(View.VISIBLE, button.getVisibility());
            // The toast state is cleared before each click, so the toast that is checked is the
            // one that click raised.
            ShadowToast.reset();
            button.performClick();
            assertEquals(activity.getString(RD.string("failure_billing_setup")), ShadowToast.getTextOfLatestToast());
        }
    }
}
