package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.app.usbcamera.billing.BillingManager;
import telvezo.app.usbcamera.dialog.AlertDialogFragment;
import telvezo.host.DeviceHost;

/** The saved-file list, licence and donation screens as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class})
public class DonationAndScreensTest {
    private final DeviceHost host = new DeviceHost();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @After
    public void finish() {
        host.finish();
    }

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
            ShadowToast.reset();
            button.performClick();
            assertEquals(activity.getString(RD.string("failure_billing_setup")), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aHandedInPurchaseIsConsumedAndThanked() throws Exception {
        MainActivity activity = host.launch();
        BillingManager billing = ReflectionHelpers.getField(activity, "billingManager");
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.2\",\"packageName\":\"telvezo.app.usbcamera\","
                + "\"productId\":\"" + BillingManager.BASIC_SKU + "\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-2\",\"quantity\":1}", "signature");
        DeviceHost.idle();
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        Dialog dialog = shownDialog("donation_complete");
        assertNotNull(dialog.findViewById(RD.id("tv_thankyou_title")));
        // The real client holds the consume request: its response timeout waits on the main looper.
        assertNotEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }

    @Test
    public void fileListMenuAndAboutTextOpenTheirScreens() {
        MainActivity activity = host.launch();
        host.selectMenuItem("menu_filelist");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveFileListActivity.class.getName(), started.getComponent().getClassName());

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setViewId(RD.layout("other"));
        builder.build().show(activity.getSupportFragmentManager(), "other");
        shownDialog("other").findViewById(RD.id("textView_about")).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
    }
}
