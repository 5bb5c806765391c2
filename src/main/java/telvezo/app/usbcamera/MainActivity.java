/*
 * Runs the camera screen around the shared CameraController singleton. onCreate stacks the GL
 * preview, the gesture-driven overlay menu and, until it has been seen once, the tutorial; it also
 * registers a USB attach/detach receiver and asks the controller to open the camera. The
 * controller calls back through CameraCallbacks: frames go to GLView, and state changes re-prepare
 * the options menu and redraw the overlay. Menu items either call the controller directly or open
 * AlertDialogFragments tagged with their layout name. The DialogListener callbacks fill those
 * dialogs in onContentViewSet and read them back in onPositiveClick, so the tag and the layout
 * name must match.
 */
package telvezo.app.usbcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import telvezo.app.usbcamera.billing.BillingManager;
import telvezo.app.usbcamera.dialog.AlertDialogFragment;
import telvezo.app.usbcamera.dialog.CameraControlDialog;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.rtsp.UsbRtspStreamer;
import telvezo.owlift.OwliftUtils.DecodeType;
import telvezo.usb.GainController;
import telvezo.usb.GimbalController;
import telvezo.usb.HdrController;
import telvezo.usb.UsbCameraControls;
import telvezo.usb.UsbException;
import telvezo.usb.UvcStreamer;

import java.util.Locale;

/**
 * The camera screen: the live preview (GLView), the overlay quick menu (TransparentMenu) and, on
 * the first run, the tutorial (TutorialSurfaceView), over the content layout main.
 */
public class MainActivity extends FragmentActivity implements CameraCallbacks, DialogListener {
    /**
     * Preference key; it is set to true only after the tutorial's last hint, and from then on
     * onCreate marks the overlay ready at once.
     */
    private static final String PREF_TUTORIAL_SHOWN = "tutorial_shown";
    // R has no menu id for the RTSP live item: it is added in code under an id R's ids cannot take.
    private static final int MENU_RTSP_LIVE = Menu.FIRST;
    /**
     * Tag of the RTSP settings dialog; onPositiveClick compares the tag against it to pick the
     * RTSP branch.
     */
    private static final String RTSP_DIALOG = "rtsp";
    // The rtsp settings last applied, and UsbRtspStreamer's default bit rate.
    private static final String PREF_RTSP_PORT = "rtsp_port", PREF_RTSP_BITRATE = "rtsp_bitrate", PREF_RTSP_SOUND = "rtsp_sound";
    /**
     * Fallback used when neither a saved preference nor a valid number in the bit rate field is
     * available.
     */
    private static final int RTSP_BITRATE = 2000000;
    /** The FCB block camera's settings item; the menu resource has no id for it either. */
    static final int MENU_FCB = Menu.FIRST + 1;

    /**
     * Main-looper handler for sendMessage; this Handler has no handleMessage of its own, so only a
     * message that carries a callback does anything.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The process-wide controller, which is also reached by MainService; this activity is its host
     * from onCreate until onDestroy.
     */
    private CameraController controller;
    private GLView glView;
    private TransparentMenu overlay;
    private TutorialSurfaceView tutorial;
    private Menu menu;
    /**
     * Cached in onCreateOptionsMenu and null before the menu exists; onPrepareOptionsMenu and the
     * overlay's getters rely on them afterwards.
     */
    private MenuItem takePictureItem, videoItem, otherSettingsItem, owliftSettingsItem;
    /**
     * Content view of the RTSP dialog, kept from onContentViewSet so onPositiveClick can read its
     * fields; it must be bound before the positive click.
     */
    private View rtspSettingsView;
    private BillingManager billingManager;
    /**
     * Created when the camterm layout is bound; while it is null, saveControlValues and the reset
     * do nothing.
     */
    private CameraControlDialog controlDialog;
    /**
     * The bound other-settings view, read back when that dialog's OK is pressed.
     */
    private View otherView;

    /**
     * Both attach and detach go to onUsbEvent, the same path that onNewIntent uses.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUsbEvent(intent.getAction());
        }
    };

    /** True while the opened camera is the thermal camera. */
    public static boolean isOwlift() {
        // Reads a volatile flag set by the controller's stream start, so it can change after the
        // menu was built.
        return CameraController.isOwliftCamera();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main layout comes first; each addContentView below is stacked over the views added
        // before it.
        setContentView(RD.layout("main"));
        controller = CameraController.getInstance();
        // The host must be set before open(), because the controller's open thread takes its
        // context wrapper and its context from this host.
        controller.setHost(this);
        // The action bar shows the menu's icons and overflow; the preview fills the content below it.

        ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        glView = new GLView(this);
        // The texture slots must exist before the GL surface is created.
        glView.setNumCams(1);
        addContentView(glView, fill);

        // The overlay gets the controller so it can draw its menu from the controller's state,
        // such as the hidden-menu flag.
        overlay = new TransparentMenu(this, controller);
        // Puts the overlay's surface above the GL preview's surface, so its drawing shows over the
        // image.
        overlay.setZOrderMediaOverlay(true);
        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets the GestureDetector go on to report the
                // fling, tap and long press of the same gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A flick to the left shows the next item, to the right the previous one.
                overlay.cycleMenuType(velocityX < 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A single tap runs whichever item the overlay currently shows.
                overlay.performMenuAction();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // On the thermal camera a long press on the preview marks the point to measure.
                if (!isOwlift()) return;
                Point size = controller.getThermalCamera().getFrameSize();
                int[] pt = new int[2];
                // Maps the view coordinates to sensor pixels of a size.x by size.y frame and
                // writes the result into pt.
                glView.convertTouchPoint(e.getX(), e.getY(), size.x, size.y, pt);
                controller.setMarkPosition(pt[0], pt[1]);
            }
        });
        // Every touch on the overlay goes through the detector, and its result decides whether the
        // event is consumed.
        overlay.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
        addContentView(overlay, fill);

        // Activity-private preferences, shared with the RTSP settings below.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_TUTORIAL_SHOWN, false)) {
            tutorial = new TutorialSurfaceView(this);
            tutorial.setZOrderOnTop(true);
            // Each tap shows the next hint; after the last one the tutorial goes away.
            tutorial.setOnTouchListener((v, event) -> {
                // Only the finger lifting advances a hint; other actions are consumed so nothing
                // reaches the views underneath.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                tutorial.drawTutorial();
                if (tutorial.isFinished()) {
                    ((ViewGroup) tutorial.getParent()).removeView(tutorial);
                    tutorial = null;
                    prefs.edit().putBoolean(PREF_TUTORIAL_SHOWN, true).apply();
                    // The overlay is marked ready only now, so its menu does not draw under the
                    // tutorial.
                    overlay.setReady(true);
                    overlay.drawMenu();
                }
                return true;
            });
            addContentView(tutorial, fill);
        } else {
            overlay.setReady(true);
        }

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The registerReceiver overload that takes export flags exists only from API 33; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT < 33) {
            registerReceiver(usbReceiver, filter);
        } else {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        // Returns at once; the camera opens on a worker thread, and the call is ignored while an
        // open is running or a recorder exists.
        controller.open();

        billingManager = new BillingManager(this);
        // A completed purchase shows the thanks layout, and a billing error shows a long toast.
        billingManager.setListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                showDonationDialog("donation_complete");
            }

            @Override
            public void onError(BillingResult result) {
                showMessage(getString(RD.string("failure_purchase")), Toast.LENGTH_LONG);
            }
        });
        // The connection is made asynchronously; until it is up, the purchase list stays empty,
        // which bindDonateButton checks.
        billingManager.startConnection();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity gets the same attach/detach handling as the
        // receiver.
        onUsbEvent(intent.getAction());
    }

    private void onUsbEvent(String action) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            controller.open();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // After closing, onConnected re-prepares the menu so the items that need a camera
            // hide.
            controller.close();
            onConnected();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in the foreground, the recording notification service is no longer needed; the
        // controller also stops it when a recording ends.
        stopService(new Intent(this, MainService.class));
    }

    /** While recording, MainService keeps the app in the foreground with its notification. */
    @Override
    protected void onStop() {
        // The service is started while this activity is still stopping, so a recording keeps
        // running behind the notification.
        if (controller.isRecording()) startForegroundService(new Intent(this, MainService.class));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        billingManager.disconnect();
        unregisterReceiver(usbReceiver);
        // Closing comes before clearing the host: it stops any recording and RTSP stream and
        // releases the camera.
        controller.close();
        // With no host, the controller's posted callbacks skip the screen and its messages fall
        // back to toasts on the application context.
        controller.setHost(null);
        super.onDestroy();
    }

    // ── options menu ─────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(RD.menu("menu"), menu);
        this.menu = menu;
        takePictureItem = menu.findItem(RD.id("menu_take_picture"));
        videoItem = menu.findItem(RD.id("menu_video"));
        otherSettingsItem = menu.findItem(RD.id("menu_othersettings_icon"));
        owliftSettingsItem = menu.findItem(RD.id("menu_owliftsettings_icon"));
        // Thermal items are shown by the state at creation; onPrepareOptionsMenu refreshes the two
        // icons each time the menu is shown.
        owliftSettingsItem.setVisible(isOwlift());
        menu.findItem(RD.id("menu_owliftsettings")).setVisible(isOwlift());
        menu.findItem(RD.id("menu_owlift_marker_settings")).setVisible(isOwlift());
        // The menu can be rebuilt mid-recording, so the stop title and icon are restored from the
        // controller's state.
        if (controller.isRecording()) {
            videoItem.setTitle(RD.string("stop_video")).setIcon(RD.drawable("ic_menu_stop"));
        }
        // The title follows the live state at creation; onOptionsItemSelected calls notifyReady
        // after each toggle so the title is refreshed.
        menu.add(Menu.NONE, MENU_RTSP_LIVE, Menu.NONE,
                controller.isRtspStreaming() ? RD.string("menu_live_off") : RD.string("menu_rtsp_live_on"));
        menu.add(Menu.NONE, MENU_FCB, Menu.NONE, RD.string("fcb_settings"));
        return true;
    }

    /**
     * The settings icon is the thermal camera's while that camera is open. The camera settings show
     * while a camera is open, each vendor item only when the camera has that unit.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        otherSettingsItem.setVisible(!isOwlift());
        owliftSettingsItem.setVisible(isOwlift());
        UvcStreamer s = controller.getStreamer();
        // Camera items need an open stream; each vendor item also needs its extension unit, the
        // same checks that onOptionsItemSelected repeats.
        menu.findItem(RD.id("menu_settings")).setVisible(s != null);
        menu.findItem(RD.id("menu_sethdr")).setVisible(s != null && s.hasMcsE291Unit());
        menu.findItem(RD.id("menu_conversiongain")).setVisible(s != null && s.hasMcsW225Unit());
        menu.findItem(RD.id("menu_setgimbal")).setVisible(s != null && s.hasMcsXa412Unit());
        menu.findItem(RD.id("menu_setdigitalzoom")).setVisible(s != null && s.hasMcsXa412Unit());
        menu.findItem(MENU_FCB).setVisible(s != null && s.hasFcbExtension());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // While the options menu is open, the overlay stops drawing its menu.
        controller.setMenuHidden(false);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        // The overlay redraws right away, since it stopped drawing while the panel was open.
        controller.setMenuHidden(true);
        overlay.drawMenu();
    }

    boolean isMenuItemVisible(int menuItemId) {
        // False before the menu exists or when the id is not in it.
        MenuItem item = menu == null ? null : menu.findItem(menuItemId);
        return item != null && item.isVisible();
    }

    MenuItem getTakePictureItem() {
        return takePictureItem;
    }

    MenuItem getVideoItem() {
        return videoItem;
    }

    MenuItem getOtherSettingsItem() {
        return otherSettingsItem;
    }

    MenuItem getOwliftSettingsItem() {
        return owliftSettingsItem;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == RD.id("menu_take_picture")) {
            controller.takePicture();
            return true;
        }
        if (item.getItemId() == RD.id("menu_video")) {
            // Flips the recording state; notifyReady then refreshes the video item's title and
            // icon.
            controller.setRecording(!controller.isRecording());
            controller.notifyReady();
            return true;
        }
        if (item.getItemId() == MENU_RTSP_LIVE) {
            // Turning the live stream on asks for its port, bit rate and sound first.
            if (controller.isRtspStreaming()) {
                controller.stopRtsp();
                // Refreshes the menu so the item offers turning the stream on again.
                controller.notifyReady();
            } else {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
                builder.setViewId(RD.layout("rtsp"));
                builder.setTitleId(RD.string("menu_rtspsettings"));
                // The stream starts only from this dialog's positive click, after its fields are
                // read.
                builder.build().show(getSupportFragmentManager(), RTSP_DIALOG);
            }
            return true;
        }
        if (item.getItemId() == RD.id("menu_owliftsettings_icon") || item.getItemId() == RD.id("menu_owliftsettings")) {
            // Both the action-bar icon and the overflow item open the same thermal dialog.
            showThermalDialog("owlift", "menu_owliftsettings");
            return true;
        }
        if (item.getItemId() == RD.id("menu_owlift_marker_settings")) {
            showThermalDialog("owlift_marker", "menu_owlift_marker_settings");
            return true;
        }
        if (item.getItemId() == RD.id("menu_filelist")) {
            startActivity(new Intent(this, SaveFileListActivity.class));
            return true;
        }
        if (item.getItemId() == RD.id("menu_donation")) {
            showDonationDialog("donation");
            return true;
        }
        int id = item.getItemId();
        // The camera settings need an open stream; without one the id falls through to the vendor
        // checks and then to super.
        if (id == RD.id("menu_settings") && controller.getStreamer() != null) {
            // Close as the positive button, no negative, and reset as the neutral button, handled
            // in onNeutralClick.
            showSettingsDialog("camterm", "menu_camerasettings", "close", null, "reset");
            return true;
        }
        if (id == RD.id("menu_othersettings_icon")) {
            showSettingsDialog("other", "menu_othersettings", "ok", "cancel", null);
            return true;
        }
        // The stream is read once; each branch repeats the unit check, so an item left over from a
        // stale menu falls through to super instead of touching a missing unit.
        UvcStreamer s = controller.getStreamer();
        try {
            if (id == RD.id("menu_sethdr") && s != null && s.hasMcsE291Unit()) {
                toggleHdr(s.getMcsE291Unit());
            } else if (id == RD.id("menu_conversiongain") && s != null && s.hasMcsW225Unit()) {
                cycleConversionGain(s.getMcsW225Unit());
            } else if (id == RD.id("menu_setgimbal") && s != null && s.hasMcsXa412Unit()) {
                cycleGimbalMode(s.getMcsXa412Unit());
            } else if (id == RD.id("menu_setdigitalzoom") && s != null && s.hasMcsXa412Unit()) {
                cycleDigitalZoom(s);
            } else if (id == MENU_FCB && s != null && s.hasFcbExtension()) {
                showFcbSettings(s.getFcbUnit());
            } else {
                return super.onOptionsItemSelected(item);
            }
        } catch (UsbException e) {
            // Errors from the vendor units become a long toast, and the item still counts as
            // handled.
            onError(e);
        }
        return true;
    }

    /** Shows a settings layout in an AlertDialogFragment tagged with its name; onContentViewSet binds it. */
    private void showSettingsDialog(String layout, String title, String positive, String negative, String neutral) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setViewId(RD.layout(layout));
        builder.setTitleId(RD.string(title));
        builder.setPositiveButtonId(RD.string(positive));
        // A button whose string name is null is disabled rather than given a label.
        builder.setNegativeEnabled(negative != null);
        if (negative != null) builder.setNegativeButtonId(RD.string(negative));
        builder.setNeutralEnabled(neutral != null);
        if (neutral != null) builder.setNeutralButtonId(RD.string(neutral));
        // The tag is the layout name, which the DialogListener callbacks compare against.
        builder.build().show(getSupportFragmentManager(), layout);
    }

    /** Keeps the camera's current control values in the controller's ValueStore. */
    private void saveControlValues() {
        UvcStreamer s = controller.getStreamer();
        if (controlDialog == null || s == null) return;
        try {
            // Each control index has a primary and a secondary selector; values equal to
            // UNSET_VALUE are skipped, so only values actually read are stored, and the controller
            // applies them again when a camera opens.
            for (int i = 0; i < CameraControlDialog.getControlCount(); i++) {
                for (UvcStreamer.ControlSelector c : new UvcStreamer.ControlSelector[] {
                        CameraControlDialog.getPrimaryControl(i), CameraControlDialog.getSecondaryControl(i)}) {
                    long value = controlDialog.getCurrentValue(s, c);
                    if (value != CameraControlDialog.UNSET_VALUE) controller.getControlValues().putValue(c, value);
                }
            }
        } catch (UsbException e) {
            onError(e);
        }
    }

    /** Restarts the stream with the resolution, payload, flip and frame rate chosen in layout other. */
    private void applyOtherSettings(View view) {
        int rate;
        try {
            rate = Integer.parseInt(((EditText) view.findViewById(RD.id("edit_framerate"))).getText().toString());
        } catch (NumberFormatException e) {
            // A field that is empty or not a number gives 0, which the controller ignores, keeping
            // the last rate; for example "abc" keeps 30, while "15" sets 15.
            rate = 0;
        }
        // The controller stores these values and restarts an open camera's stream, ending any
        // recording or RTSP stream.
        controller.applyOtherSettings(
                ((RadioGroup) view.findViewById(RD.id("radio_resolution_group"))).getCheckedRadioButtonId()
                        == RD.id("radio_resolution_fhd"),
                ((RadioGroup) view.findViewById(RD.id("radio_payloadtype_group"))).getCheckedRadioButtonId()
                        == RD.id("radio_payload_mjpeg"),
                ((CheckBox) view.findViewById(RD.id("check_flip_h"))).isChecked(),
                ((CheckBox) view.findViewById(RD.id("check_flip_v"))).isChecked(),
                rate);
    }

    // ── vendor extension units ───────────────────────────────────────────────

    /** Turns HDR on or off and shows the state the camera reports. */
    private void toggleHdr(HdrController hdr) throws UsbException {
        hdr.setHdr(!hdr.getHdr());
        // The state is read back after setting it, so the toast shows what the camera reports
        // rather than what was asked.
        toast(getString(RD.string(hdr.getHdr() ? "menu_sethdr_on" : "menu_sethdr_off")));
    }

    /** Switches between high and low conversion gain. */
    private void cycleConversionGain(GainController gain) {
        boolean high = gain.getConversionGain() == UvcStreamer.SensorGain.CONVERSIONGAIN_HIGH;
        gain.setConversionGain(high ? UvcStreamer.SensorGain.CONVERSIONGAIN_LOW : UvcStreamer.SensorGain.CONVERSIONGAIN_HIGH);
        // Read again after the set, for the same reason as with HDR.
        high = gain.getConversionGain() == UvcStreamer.SensorGain.CONVERSIONGAIN_HIGH;
        toast(getString(RD.string(high ? "title_conversion_high" : "title_conversion_low")));
    }

    /** Goes on to the next gimbal mode: keep horizontal, lens optical axis, off. */
    private void cycleGimbalMode(GimbalController gimbal) {
        GimbalController.GimbalMode[] modes = GimbalController.GimbalMode.values();
        // Advances by ordinal and wraps: the last mode goes back to the first.
        gimbal.setGimbalMode(modes[(gimbal.getGimbalMode().ordinal() + 1) % modes.length]);
        GimbalController.GimbalMode mode = gimbal.getGimbalMode();
        toast(getString(RD.string(mode == GimbalController.GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE
                ? "gimbal_mode_horizontal" : mode == GimbalController.GimbalMode.GIMBAL_OFF
                ? "gimbal_mode_off" : "gimbal_mode_default")));
    }

    /** Goes on to the next digital zoom factor, 1 to 4, from the camera's. */
    private void cycleDigitalZoom(UvcStreamer s) throws UsbException {
        GimbalController gimbal = s.getMcsXa412Unit();
        // The controller gives the value last read or written: read the camera's first.
        UvcStreamer.UnitControl multiplier = s.getProcessingUnit().findControl(UvcStreamer.ProcessingControl.DIGITAL_MULTIPLIER);
        // Fetching refreshes the cached value that the gimbal unit reports below.
        if (multiplier != null && multiplier.isGettable()) multiplier.fetchCurrentValue();
        // The value modulo 4, plus 1, gives the next factor: 1→2, 2→3, 3→4 and 4→1.
        gimbal.setDigitalMultiplier(gimbal.getDigitalMultiplier() % 4 + 1);
        toast(getString(RD.string("menu_digital_zoom")) + " x" + gimbal.getDigitalMultiplier());
    }

    /** The FCB block camera's auto exposure, auto white balance and auto focus (its ranges 0 to 2). */
    private void showFcbSettings(final UsbCameraControls fcb) throws UsbException {
        UvcStreamer.ControlRange[] ranges = fcb.getRanges();
        final String[] names = {getString(RD.string("ct_ae")), getString(RD.string("pu_whitebalancetemparature")),
                getString(RD.string("menu_op_autofocus"))};
        boolean[] on = new boolean[names.length];
        // The three ranges are taken in the same order as names; a non-zero current value means
        // on.
        for (int i = 0; i < on.length; i++) on[i] = ranges[i].getCurrent() != 0;
        new AlertDialog.Builder(this).setTitle(RD.string("fcb_settings"))
                .setMultiChoiceItems(names, on, (dialog, which, checked) -> {
                    try {
                        if (which == 0) fcb.setAutoExposure(checked);
                        else if (which == 1) fcb.setAutoWhiteBalance(checked);
                        else fcb.setAutoFocus(checked);
                        // The ranges are read again after the set, so the toast shows the camera's
                        // state for the checked item.
                        boolean now = fcb.getRanges()[which].getCurrent() != 0;
                        toast(names[which] + ": " + getString(RD.string(now ? "enabled" : "disabled")));
                    } catch (UsbException e) {
                        onError(e);
                    }
                })
                .setPositiveButton(RD.string("close"), null)
                .show();
    }

    private void toast(String text) {
        showMessage(text, Toast.LENGTH_SHORT);
    }

    // ── CameraCallbacks ──────────────────────────────────────────────────────

    @Override
    public void sendMessage(Message message) {
        // Runs on the main thread whatever thread the controller calls from.
        uiHandler.sendMessage(message);
    }

    @Override
    public void showMessage(String message, int duration) {
        // Reached through the controller's showMessage, which posts to the UI thread.
        Toast.makeText(this, message, duration).show();
    }

    @Override
    public void dismissDialog() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // Allowing state loss lets this run after the activity's state has been saved, where a
            // plain dismiss would fail.
            if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
        }
    }

    /** A preview frame (RGB565 at the size given to setPreviewRect). */
    @Override
    public void writeData(byte[] data) {
        glView.setFrameData(data);
    }

    /** The preview image is width x height, from (x, y) = (0, 0) of its frame buffer. */
    @Override
    public void setPreviewRect(int x, int y, int width, int height) {
        // The image and its texture are both width by height; x and y are not used because the
        // frame starts at the origin.
        glView.setImageSize(width, height, width, height);
    }

    @Override
    public void setStreamEnabled(boolean enabled) {
        if (enabled) {
            startStreaming();
        } else {
            stopStreaming();
        }
    }

    @Override
    public void startStreaming() {
        // Same path as the attach broadcast, so a camera that is already open or still opening is
        // left as it is.
        controller.open();
    }

    @Override
    public void stopStreaming() {
        controller.close();
    }

    /** The camera is streaming, or its state changed: refresh the menu and the overlay. */
    @Override
    public void onConnected() {
        // Re-runs onPrepareOptionsMenu so items follow the new stream state.
        invalidateOptionsMenu();
        overlay.drawMenu();
    }

    /** A frame of camera {@code status} when two cameras are shown. */
    @Override
    public void onDeviceEvent(UvcStreamer.FrameBuffer frameBuffer, int status) {
        // The frame's bytes are copied so GLView keeps its own array.
        glView.setCamFrameData(frameBuffer.getData().clone(), status);
    }

    @Override
    public void onError(Throwable error) {
        // valueOf keeps a null message from failing; it shows as "null".
        showMessage(String.valueOf(error.getMessage()), Toast.LENGTH_LONG);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public ContextWrapper getContextWrapper() {
        return this;
    }

    // ── DialogListener ───────────────────────────────────────────────────────

    @Override
    public void onPositiveClick(String tag, Bundle arguments, int which) {
        if (RTSP_DIALOG.equals(tag)) {
            UsbRtspStreamer rtsp = controller.getRtspStreamer();
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Port from the field, else the saved port, else the streamer's default; for example,
            // an empty field with 8554 saved gives 8554.
            rtsp.setPort(rtspSetting("edit_rtsp_port", prefs.getInt(PREF_RTSP_PORT, UsbRtspStreamer.DEFAULT_PORT)));
            int bitrate = rtspSetting("edit_rtsp_bitrate", prefs.getInt(PREF_RTSP_BITRATE, RTSP_BITRATE));
            rtsp.setBitrate(bitrate);
            boolean sound = ((CheckBox) rtspSettingsView.findViewById(RD.id("check_sound_rtsp"))).isChecked();
            rtsp.setAudioEnabled(sound);
            // The port is saved as the streamer now holds it, and the bit rate as it was parsed.
            prefs.edit().putInt(PREF_RTSP_PORT, rtsp.getPort()).putInt(PREF_RTSP_BITRATE, bitrate)
                    .putBoolean(PREF_RTSP_SOUND, sound).apply();
            // Starts after the settings are applied; notifyReady then updates the live item's
            // title.
            controller.startRtsp();
            controller.notifyReady();
        }
        if ("owlift".equals(tag) || "owlift_marker".equals(tag)) {
            // The dialog is looked up by its tag so its current views can be read.
            applyThermalSettings(((DialogFragment) getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), tag);
        }
        // The camera dialog's positive button only stores values, since its controls are applied
        // through CameraControlDialog.
        if ("camterm".equals(tag)) saveControlValues();
        if ("other".equals(tag) && otherView != null) applyOtherSettings(otherView);
    }

    /** The number in an rtsp settings field; fallback where it holds none. */
    private int rtspSetting(String idName, int fallback) {
        try {
            // Empty or non-numeric text throws NumberFormatException and returns the fallback.
            return Integer.parseInt(((TextView) rtspSettingsView.findViewById(RD.id(idName))).getText().toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The camera-control dialog's reset: every control back to its default. */
    @Override
    public void onNeutralClick(String tag, Bundle arguments, int which) {
        UvcStreamer s = controller.getStreamer();
        if (!"camterm".equals(tag) || controlDialog == null || s == null) return;
        try {
            // Applies the defaults to the camera, then stores the resulting values, so later opens
            // use the defaults too.
            controlDialog.restoreDefaults(s);
        } catch (UsbException e) {
            onError(e);
        }
        saveControlValues();
    }

    /** Binds each dialog's content: the values last applied, or the open camera's controls (camterm). */
    @Override
    public void onContentViewSet(View contentView, int id) {
        if (id == RD.layout("rtsp")) {
            rtspSettingsView = contentView;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            ((TextView) contentView.findViewById(RD.id("edit_rtsp_port")))
                    .setText(String.valueOf(prefs.getInt(PREF_RTSP_PORT, UsbRtspStreamer.DEFAULT_PORT)));
            ((TextView) contentView.findViewById(RD.id("edit_rtsp_bitrate")))
                    .setText(String.valueOf(prefs.getInt(PREF_RTSP_BITRATE, RTSP_BITRATE)));
            ((CheckBox) contentView.findViewById(RD.id("check_sound_rtsp"))).setChecked(prefs.getBoolean(PREF_RTSP_SOUND, true));
        }
        if (id == RD.layout("owlift") || id == RD.layout("owlift_marker")) bindThermalSettings(contentView, id);
        if (id == RD.layout("camterm")) {
            UvcStreamer s = controller.getStreamer();
            // Given no value store, unlike the controller's dialog at stream start; values reach
            // the store only through saveControlValues.
            controlDialog = new CameraControlDialog(this, s, null);
            try {
                controlDialog.bindAll(contentView, s, true);
            } catch (UsbException e) {
                onError(e);
            }
        }
        if (id == RD.layout("other")) {
            // The about text opens the license screen.
            contentView.findViewById(RD.id("textView_about")).setOnClickListener(
                    v -> startActivity(new Intent(this, LicenseActivity.class)));
            // Kept so that applyOtherSettings reads these same views on OK.
            otherView = contentView;
            ((RadioGroup) contentView.findViewById(RD.id("radio_resolution_group"))).check(
                    RD.id(controller.isFullHdSelected() ? "radio_resolution_fhd" : "radio_resolution_hd"));
            ((RadioGroup) contentView.findViewById(RD.id("radio_payloadtype_group"))).check(
                    RD.id(controller.isMjpegSelected() ? "radio_payload_mjpeg" : "radio_payload_uncompress"));
            ((CheckBox) contentView.findViewById(RD.id("check_flip_h"))).setChecked(controller.isFlipHorizontal());
            ((CheckBox) contentView.findViewById(RD.id("check_flip_v"))).setChecked(controller.isFlipVertical());
            ((EditText) contentView.findViewById(RD.id("edit_framerate"))).setText(String.valueOf(controller.getFrameRate()));
        }
        if (id == RD.layout("donation")) {
            bindDonateButton(contentView, "btnDonateLite", BillingManager.LITE_SKU);
            bindDonateButton(contentView, "btnDonateBasic", BillingManager.BASIC_SKU);
            bindDonateButton(contentView, "btnDonatePremium", BillingManager.PREMIUM_SKU);
        }
    }

    @Override
    public void onContentViewReady(View contentView, int id) {
    }

    @Override
    public void onDialogCancel(String tag, Bundle arguments) {
        // Cancelling the camera dialog stores the current values too, the same as its close
        // button.
        if ("camterm".equals(tag)) saveControlValues();
    }

    @Override
    public void onDialogStart(Dialog dialog, Bundle arguments) {
    }

    // ── donation (layouts donation and donation_complete) ────────────────────

    private void showDonationDialog(String layout) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setViewId(RD.layout(layout));
        // Only a close button remains; purchases start from the layout's own buttons.
        builder.setPositiveEnabled(false);
        builder.setNegativeButtonId(RD.string("close"));
        builder.build().show(getSupportFragmentManager(), layout);
    }

    private void bindDonateButton(View v, String buttonId, String sku) {
        v.findViewById(RD.id(buttonId)).setOnClickListener(b -> {
            // The product list fills only once the billing service is connected; without Play it stays empty.
            if (billingManager.getPurchases().isEmpty()) {
                // An empty purchase list is treated as billing not being set up, so no purchase
                // flow is started.
                showMessage(getString(RD.string("failure_billing_setup")), Toast.LENGTH_LONG);
            } else {
                billingManager.launchPurchase(this, sku);
            }
        });
    }

    // ── thermal camera settings (layouts owlift and owlift_marker) ───────────

    /** Palette codes of the thermal decode types: gray 60, blue-orange 70, rainbow 80. */
    private static final int PALETTE_GRAY = 60, PALETTE_BLUE_ORANGE = 70, PALETTE_RAINBOW = 80;

    private void showThermalDialog(String layout, String title) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setViewId(RD.layout(layout));
        builder.setTitleId(RD.string(title));
        // No button ids are set here; onPositiveClick applies the values by this tag.
        builder.build().show(getSupportFragmentManager(), layout);
    }

    /** Shows the thermal camera's current settings in the dialog's views. */
    private void bindThermalSettings(View v, int layoutId) {
        ThermalCamera thermal = controller.getThermalCamera();
        if (layoutId == RD.layout("owlift_marker")) {
            // Emissivity 0.00 to 1.99, one picker per digit.
            int hundredths = (int) Math.round(thermal.getGamma() * 100);
            // The integer picker allows 0 to 1 and each decimal picker 0 to 9, so the dialog
            // covers 0.00 to 1.99.
            bindPicker(v, "numberPicker_integer", 1, hundredths / 100);
            bindPicker(v, "numberPicker_one", 9, hundredths / 10 % 10);
            bindPicker(v, "numberPicker_two", 9, hundredths % 10);
            return;
        }
        int code = controller.getDecodeType().getCode();
        // The palette is the code without its last digit: 72 gives 70, blue-orange, with linear
        // AGC.
        int palette = code - code % 10;
        ((RadioGroup) v.findViewById(RD.id("radioGroup_colorType"))).check(RD.id(palette == PALETTE_GRAY
                ? "radio_colorType_gray" : palette == PALETTE_RAINBOW ? "radio_colorType_rainbow" : "radio_colorType_blue_orange"));
        // The last digit: 0 plain, 1 non-linear AGC, 2 linear AGC.
        ((CheckBox) v.findViewById(RD.id("checkBox_AGC"))).setChecked(code % 10 != 0);
        ((RadioGroup) v.findViewById(RD.id("radioGroup_decodeType"))).check(RD.id(code % 10 == 1
                ? "radio_decodeType_NLAGC" : "radio_decodeType_LAGC"));
        int unit = thermal.getUnit();
        ((RadioGroup) v.findViewById(RD.id("radioGroup_tempUnit"))).check(RD.id(unit == ThermalCamera.UNIT_FAHRENHEIT
                ? "radio_tempUnit_fahrenheit" : unit == ThermalCamera.UNIT_KELVIN ? "radio_tempUnit_kelvin" : "radio_tempUnit_celsius"));
        bindRange(v, "seekBar_input_min", "textView_min_range", thermal.getRangeMin());
        bindRange(v, "seekBar_input_max", "textView_max_range", thermal.getRangeMax());
        ((CompoundButton) v.findViewById(RD.id("switch_temp_indicator_high"))).setChecked(thermal.isShown(ThermalCamera.SHOW_MAX));
        ((CompoundButton) v.findViewById(RD.id("switch_temp_indicator_low"))).setChecked(thermal.isShown(ThermalCamera.SHOW_MIN));
        ((CompoundButton) v.findViewById(RD.id("switch_temp_indicator_point"))).setChecked(thermal.isShown(ThermalCamera.SHOW_CENTER));
        ((CompoundButton) v.findViewById(RD.id("switch_display_date"))).setChecked(thermal.isTimestampEnabled());
    }

    private static void bindPicker(View v, String id, int max, int value) {
        NumberPicker picker = v.findViewById(RD.id(id));
        picker.setMinValue(0);
        // The maximum is set before the value, because NumberPicker clamps the value to its
        // current range.
        picker.setMaxValue(max);
        picker.setValue(value);
    }

    /** A range seek bar over the thermal limits (raw 1/100 K), with its value in Celsius beside it. */
    private static void bindRange(View v, String seekBarId, String textId, int value) {
        final TextView text = v.findViewById(RD.id(textId));
        SeekBar bar = v.findViewById(RD.id(seekBarId));
        // Progress is an offset from LIMIT_MIN, so the bar spans exactly the thermal limits.
        bar.setMax(ThermalCamera.LIMIT_MAX - ThermalCamera.LIMIT_MIN);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds LIMIT_MIN back and subtracts 27315 to go from 1/100 K to 1/100 °C; raw
                // 29815 shows as 25.0°C.
                text.setText(String.format(Locale.ENGLISH, "%.1f\u00b0C", (ThermalCamera.LIMIT_MIN + progress - 27315) / 100.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener is attached first so that setProgress can update the label.
        bar.setProgress(value - ThermalCamera.LIMIT_MIN);
    }

    /** Applies the values of the thermal settings or marker dialog to the thermal camera. */
    private void applyThermalSettings(Dialog d, String tag) {
        ThermalCamera thermal = controller.getThermalCamera();
        if (tag.equals("owlift_marker")) {
            // Rebuilds the hundredths from the three digits: 1, 2 and 5 give 125, so the gamma is
            // 1.25.
            int hundredths = ((NumberPicker) d.findViewById(RD.id("numberPicker_integer"))).getValue() * 100
                    + ((NumberPicker) d.findViewById(RD.id("numberPicker_one"))).getValue() * 10
                    + ((NumberPicker) d.findViewById(RD.id("numberPicker_two"))).getValue();
            thermal.setGamma(hundredths / 100.0);
            return;
        }
        int color = ((RadioGroup) d.findViewById(RD.id("radioGroup_colorType"))).getCheckedRadioButtonId();
        int palette = color == RD.id("radio_colorType_gray") ? PALETTE_GRAY
                : color == RD.id("radio_colorType_rainbow") ? PALETTE_RAINBOW : PALETTE_BLUE_ORANGE;
        boolean agc = ((CheckBox) d.findViewById(RD.id("checkBox_AGC"))).isChecked();
        boolean nonLinear = ((RadioGroup) d.findViewById(RD.id("radioGroup_decodeType"))).getCheckedRadioButtonId()
                == RD.id("radio_decodeType_NLAGC");
        // The code is the palette plus 0 with AGC off, 1 for non-linear or 2 for linear; rainbow
        // with linear AGC gives 82.
        controller.setDecodeType(DecodeType.fromCode(palette + (!agc ? 0 : nonLinear ? 1 : 2)));
        // The setters keep the range non-empty.
        thermal.setRangeMin(ThermalCamera.LIMIT_MIN + ((SeekBar) d.findViewById(RD.id("seekBar_input_min"))).getProgress());
        // Each seek bar's progress plus LIMIT_MIN is turned back into a raw limit.
        thermal.setRangeMax(ThermalCamera.LIMIT_MIN + ((SeekBar) d.findViewById(RD.id("seekBar_input_max"))).getProgress());
        int unit = ((RadioGroup) d.findViewById(RD.id("radioGroup_tempUnit"))).getCheckedRadioButtonId();
        // Any button other than Fahrenheit or Kelvin counts as Celsius.
        thermal.setUnit(unit == RD.id("radio_tempUnit_fahrenheit") ? ThermalCamera.UNIT_FAHRENHEIT
                : unit == RD.id("radio_tempUnit_kelvin") ? ThermalCamera.UNIT_KELVIN : ThermalCamera.UNIT_CELSIUS);
        thermal.setShow(ThermalCamera.SHOW_MAX, ((CompoundButton) d.findViewById(RD.id("switch_temp_indicator_high"))).isChecked());
        thermal.setShow(ThermalCamera.SHOW_MIN, ((CompoundButton) d.findViewById(RD.id("switch_temp_indicator_low"))).isChecked());
        thermal.setShow(ThermalCamera.SHOW_CENTER, ((CompoundButton) d.findViewById(RD.id("switch_temp_indicator_point"))).isChecked());
        thermal.setTimestampEnabled(((CompoundButton) d.findViewById(RD.id("switch_display_date"))).isChecked());
    }
}
