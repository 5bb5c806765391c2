/*
 * Stands in for the Android device: it plays the phone the app runs on, under Robolectric. It plugs
 * the simulated USB camera in (ShadowUsbManager, permission granted), registers AVC/AAC encoders,
 * launches MainActivity, performs the menu actions named on its command line, composes the window
 * and its surfaces into a screenshot after each (target/screens/), and prints what the app showed.
 *
 *   mvn -B -q test -Dtest=DeviceHost -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dhost.actions=tap,tap,menu_take_picture [-Dhost.camera=uvc|thermal|gain|hdr|gimbal|fcb|monitor|none]
 *       [-Dhost.microphone=usb]
 *
 * An action is an options-menu item id name (menu_take_picture), "tap" (a tap on the topmost
 * surface: the tutorial, then the overlay menu; on a started list screen its first row), "flick"
 * (a flick to the left on it), "dialog_positive"/"dialog_negative"/"dialog_neutral" (the shown
 * dialog's button), the id name of a view in the shown dialog (a click on it), "ID=text" (sets that
 * view's text), "row:TEXT" (a click on the dialog's list row with that text), "longpress:X:Y" (on the
 * topmost surface at the screen's X,Y in dp), "button_still"/"button_record" (the camera's buttons),
 * "unplug"/"plug" (the camera leaves and comes back), "background"/"foreground" (the app leaves and
 * comes back to the screen) or "back" (closes the screen the app started).
 */
package telvezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import telvezo.app.usbcamera.CameraController;
import telvezo.app.usbcamera.GLView;
import telvezo.app.usbcamera.MainActivity;
import telvezo.app.usbcamera.MainService;
import telvezo.app.usbcamera.RD;
import telvezo.usb.SimulatedCamera;
import telvezo.usb.UsbDeviceManager;

@RunWith(RobolectricTestRunner.class)
// Native graphics: the thermal camera draws its labels into an RGB565 bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class}, qualifiers = "w640dp-h360dp-land-mdpi")
public class DeviceHost {
    /**
     * The simulated cameras by name, as USB vendor and product id: the native stand-in
     * (stubs/native/iftusb700.c) simulates the camera by these ids.
     */
    private static final String[] CAMERAS = {"uvc", "thermal", "gain", "hdr", "gimbal", "fcb", "monitor"};
    private static final int[][] CAMERA_IDS = {{0x1d6b, 0x0102},
            {SimulatedCamera.VID_THERMAL, SimulatedCamera.PID_THERMAL},
            {SimulatedCamera.VID_EXTENSIONS, SimulatedCamera.PID_GAIN}, {SimulatedCamera.VID_EXTENSIONS, SimulatedCamera.PID_HDR},
            {SimulatedCamera.VID_EXTENSIONS, SimulatedCamera.PID_GIMBAL}, {SimulatedCamera.VID_EXTENSIONS, SimulatedCamera.PID_FCB},
            {SimulatedCamera.VID_EXTENSIONS, SimulatedCamera.PID_MONITOR}};

    private static final File SCREENS = new File("target/screens");

    private ActivityController<MainActivity> activity;
    // The screen the app started over MainActivity, and the running MainService.
    private ActivityController<? extends Activity> started;
    private ServiceController<MainService> service;
    // Each saved file by its size when last printed.
    private final Map<String, Long> seenFiles = new HashMap<>();
    private int toastsSeen, notificationsSeen;
    private Dialog lastDialog;
    private String lastDialogTexts;
    private UsbDevice device;

    /** The start: runs the app and the actions of -Dhost.actions (comma separated). */
    @Test
    public void run() throws Exception {
        String camera = System.getProperty("host.camera", "uvc");
        if (!camera.equals("none")) device = plugCamera(camera);
        launch();
        if (waitForFrames(5000)) {
            System.out.println("preview frames: " + field(glView(), "imageWidth") + "x" + field(glView(), "imageHeight"));
        }
        report("start");
        int n = 1;
        for (String action : System.getProperty("host.actions", "").split(",")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            System.out.println("> " + action);
            if (action.equals("tap") || action.equals("flick")) {
                touch(action.equals("flick"));
            } else if (action.equals("dialog_positive")) {
                pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            } else if (action.equals("dialog_negative")) {
                pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
            } else if (action.equals("dialog_neutral")) {
                pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
            } else if (action.equals("button_still") || action.equals("button_record")) {
                UsbDeviceManager.getInstance(RuntimeEnvironment.getApplication()).scanDevices().get(0)
                        .setDeviceProperty("button", action.substring(7));
            } else if (action.startsWith("row:")) {
                clickRow(action.substring(4));
            } else if (action.startsWith("longpress:")) {
                String[] xy = action.split(":");
                longPress(Float.parseFloat(xy[1]), Float.parseFloat(xy[2]));
            } else if (action.equals("unplug")) {
                unplug(device);
            } else if (action.equals("plug")) {
                device = plugCamera(camera.equals("none") ? "uvc" : camera);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, device));
            } else if (action.contains("=")) {
                setViewText(action.substring(0, action.indexOf('=')),
                        action.substring(action.indexOf('=') + 1));
            } else if (action.equals("background")) {
                activity.pause().stop();
            } else if (action.equals("foreground")) {
                activity.restart().resume();
            } else if (action.equals("back")) {
                started.pause().stop().destroy();
                started = null;
            } else if (!clickView(action)) {
                selectMenuItem(action);
            }
            runFor(1500);
            startComponents();
            report(String.format("%02d-%s", n++, action));
        }
        finish();
    }

    // ── the device ───────────────────────────────────────────────────────────

    /** Registers encoders for recording and streaming: H.264 video and AAC audio. */
    public static void registerEncoders() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build()).build());
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
        // Each takes a whole frame or sound chunk and gives it on as its sample.
        ShadowMediaCodec.addEncoder("host.avc.encoder", new ShadowMediaCodec.CodecConfig(
                1920 * 1080 * 3 / 2, 1920 * 1080 * 3 / 2, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("host.aac.encoder", new ShadowMediaCodec.CodecConfig(
                64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /**
     * Plugs the simulated camera in with access granted: "uvc" (a plain UVC camera), "thermal"
     * (0x09cb/0x4007) or one with a vendor extension unit ("gain", "hdr", "gimbal", "fcb", "monitor");
     * with -Dhost.microphone=usb it has a USB audio interface.
     */
    public static UsbDevice plugCamera(String kind) {
        registerEncoders();
        int k = java.util.Arrays.asList(CAMERAS).indexOf(kind);
        if (k < 0) throw new IllegalArgumentException("host.camera: one of " + String.join(", ", CAMERAS) + ", none");
        boolean microphone = "usb".equals(System.getProperty("host.microphone"));
        System.out.println("plugged: " + kind + (microphone ? " with its USB microphone" : ""));
        return SimulatedCamera.plugIn(CAMERA_IDS[k][0], CAMERA_IDS[k][1], microphone);
    }

    /** The camera leaves: the system forgets it and tells the app. */
    public static void unplug(UsbDevice device) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(200);
        return activity.get();
    }

    public MainActivity getActivity() {
        return activity.get();
    }

    public void finish() {
        activity.pause().stop().destroy();
        idle();
    }

    /** Runs the UI thread's due work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the UI thread run and frames flow for the given time. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            showSurfaces();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until a preview frame has arrived; false when none did in time. */
    public boolean waitForFrames(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            runFor(50);
            if (previewFrame(glView()) != null) return true;
        }
        return false;
    }

    /**
     * Picks the options-menu item with the given id name, as a tap on it does; an item the app adds
     * in code has no id name and goes by the name of its title's string.
     */
    public void selectMenuItem(String idName) {
        Menu menu = shadowOf((Activity) getActivity()).getOptionsMenu();
        MenuItem item = null;
        try {
            int id = RD.id(idName);
            item = menu == null ? null : menu.findItem(id);
            if (item == null) item = new RoboMenuItem(id);
        } catch (RuntimeException e) {
            // Looked up in the menu as the app builds it now, as on a tap on the menu key.
            menu = new RoboMenu(getActivity());
            getActivity().onCreateOptionsMenu(menu);
            String title = getActivity().getString(RD.string(idName));
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
            }
            if (item == null) throw new IllegalStateException("no menu item " + idName);
        }
        getActivity().onOptionsItemSelected(item);
    }

    /** Clicks the view with the given id name in the dialog shown last; false where it has none. */
    public boolean clickView(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = null;
        try {
            if (dialog != null && dialog.isShowing()) v = dialog.findViewById(RD.id(idName));
        } catch (RuntimeException e) {
            // not an id name
        }
        if (v != null) v.performClick();
        return v != null;
    }

    /** Sets the text of the view with the given id name in the dialog shown last. */
    public void setViewText(String idName, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(RD.id(idName))).setText(text);
    }

    /** Clicks the row with the given text in the list of the dialog shown last. */
    public void clickRow(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.contentEquals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new IllegalStateException("no row " + text);
    }

    /**
     * Does what the system does with what the app started: the next activity of the app is launched
     * over MainActivity (another app's, such as a viewer, is only printed), MainService is created
     * and started, and destroyed when stopped.
     */
    public void startComponents() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            System.out.println("started: " + next);
            if (next.getComponent() != null) {
                started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
                runFor(1500);
                System.out.print(texts(started.get().getWindow().getDecorView(), new StringBuilder()));
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service = Robolectric.buildService(MainService.class, i).create().startCommand(0, 1);
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
    }

    /** Presses a button of the dialog shown last, as a tap on it does. */
    public void pressDialogButton(int which) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** A tap, or a flick to the left, on the topmost surface. */
    public void touch(boolean flick) {
        if (started != null && started.get() instanceof ListActivity) {
            // On a list screen: a tap on its first row, where it has one.
            ListView list = ((ListActivity) started.get()).getListView();
            if (list.getChildCount() > 0) list.performItemClick(list.getChildAt(0), 0, 0);
            return;
        }
        List<SurfaceView> views = surfaceViews();
        SurfaceView top = views.get(views.size() - 1);
        float x = top.getWidth() / 2f, y = top.getHeight() / 2f, dx = flick ? top.getWidth() / 4f : 0;
        long t = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + dx, y, 0));
        if (flick) top.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - dx, y, 0));
        idle();
    }

    /** A long press on the topmost surface at (x, y), in dp on the screen. */
    public void longPress(float x, float y) {
        List<SurfaceView> views = surfaceViews();
        SurfaceView top = views.get(views.size() - 1);
        int[] at = new int[2];
        top.getLocationOnScreen(at);
        float density = top.getResources().getDisplayMetrics().density;
        x = x * density - at[0];
        y = y * density - at[1];
        long t = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        top.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    // ── the surfaces ─────────────────────────────────────────────────────────

    /**
     * A SurfaceView whose surface is a bitmap: lockCanvas draws into it and the host composes it into
     * the screenshot. Robolectric's own surface hands out no canvas.
     */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        public BitmapSurfaceHolder getBitmapHolder() {
            return holder;
        }
    }

    /** The GL preview's view: its GL thread is never given a surface (GL does not run here). */
    @Implements(GLSurfaceView.class)
    public static class HostGLSurfaceView extends HostSurfaceView {
        /**
         * GLSurfaceView.onPause pauses its rendering thread. Here it does nothing, since no GL
         * thread runs.
         */
        @Implementation
        protected void onPause() {
        }

        /**
         * GLSurfaceView.onResume restarts its rendering thread. Here it does nothing.
         */
        @Implementation
        protected void onResume() {
        }
    }

    public static class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private Bitmap surface, posted;
        private Canvas postedCanvas;
        private boolean created;

        /** The surface appears at the view's size, as the window system does on layout. */
        void create(int width, int height) {
            // Android keeps a surface across a resize and calls only surfaceChanged. Here every
            // new size calls surfaceCreated again, and surfaceDestroyed is never called.
            if (!resize(width, height)) return;
            for (SurfaceHolder.Callback cb : new ArrayList<>(getCallbacks())) cb.surfaceCreated(this);
            emitSurfaceChanged(PixelFormat.TRANSLUCENT, width, height);
        }

        /** Gives the surface the size, telling no callback; false where it had that size. */
        boolean resize(int width, int height) {
            if (created && surface.getWidth() == width && surface.getHeight() == height) return false;
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            created = true;
            return true;
        }

        @Override
        public Canvas lockCanvas() {
            return created ? new Canvas(surface) : null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Android keeps no surface contents between posts. Here the same bitmap is drawn on
            // again, so earlier drawing stays under the next frame.
            posted = surface.copy(Bitmap.Config.ARGB_8888, false);
            postedCanvas = canvas;
        }

        @Override
        public Rect getSurfaceFrame() {
            return created ? new Rect(0, 0, surface.getWidth(), surface.getHeight()) : new Rect();
        }

        /** What was last posted to the surface; null before the first post. */
        public Bitmap getPosted() {
            return posted;
        }

        /** The canvas of the last post (its shadow keeps what was drawn); null before the first. */
        public Canvas getPostedCanvas() {
            return postedCanvas;
        }
    }

    /** GL calls go nowhere: the host draws the preview frames itself. */
    private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(DeviceHost.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    /**
     * Gives each laid-out SurfaceView of the window its surface. GL does not run here: the preview's
     * surface only takes its size, and its renderer hears of it as from the GL thread.
     */
    public void showSurfaces() {
        for (SurfaceView v : surfaceViews()) {
            BitmapSurfaceHolder h = holderOf(v);
            if (h == null || v.getWidth() == 0 || v.getParent() == null) continue;
            if (!(v instanceof GLView)) {
                h.create(v.getWidth(), v.getHeight());
            } else if (h.resize(v.getWidth(), v.getHeight())) {
                ((GLView) v).onSurfaceChanged(NO_GL, v.getWidth(), v.getHeight());
            }
        }
    }

    public static BitmapSurfaceHolder holderOf(SurfaceView v) {
        Object shadow = Shadow.extract(v);
        return shadow instanceof HostSurfaceView ? ((HostSurfaceView) shadow).getBitmapHolder() : null;
    }

    public List<SurfaceView> surfaceViews() {
        List<SurfaceView> out = new ArrayList<>();
        collect(getActivity().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<SurfaceView> out) {
        if (v instanceof SurfaceView) out.add((SurfaceView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public GLView glView() {
        for (SurfaceView v : surfaceViews()) if (v instanceof GLView) return (GLView) v;
        return null;
    }

    /** The frame the preview shows (RGB565), or null. */
    public static ByteBuffer previewFrame(GLView view) {
        if (view == null) return null;
        ByteBuffer[] frames = (ByteBuffer[]) field(view, "frameBuffers");
        return frames == null ? null : frames[0];
    }

    private static Object field(Object o, String name) {
        try {
            Field f = GLView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── what the app showed ──────────────────────────────────────────────────

    /** Saves the screenshot target/screens/NAME.png and prints what appeared since the last report. */
    public void report(String name) throws IOException {
        File png = screenshot(name);
        System.out.println("screen: " + png.getPath());
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + toastText(toasts.get(toastsSeen)));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed when it appears, and again when its texts change.
        String texts = dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString() : null;
        if (texts != null && (dialog != lastDialog || !texts.equals(lastDialogTexts))) {
            System.out.println("dialog: " + dialog.getWindow().getAttributes().getTitle());
            System.out.print(texts);
        }
        lastDialog = dialog;
        lastDialogTexts = texts;
        for (Fragment f : ((FragmentActivity) getActivity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) System.out.println("dialog fragment: " + f.getTag());
        }
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        for (; notificationsSeen < notes.size(); notificationsSeen++) {
            Notification note = notes.get(notificationsSeen);
            System.out.println("notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        File[] saved = new File(CameraController.SAVE_ROOT_PATH).listFiles();
        if (saved != null) {
            for (File f : saved) {
                if (Long.valueOf(f.length()).equals(seenFiles.put(f.getPath(), f.length()))) continue;
                // The device's storage is a temporary directory: a copy stays in target/screens.
                File copy = new File(SCREENS, f.getName());
                Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("saved: " + f.getPath() + " (" + f.length() + " bytes), copied to " + copy.getPath());
                if (f.getName().endsWith(".MP4")) addVideoFrame(f);
            }
        }
    }

    /** The texts shown in the view and its children, a line each (80 characters at most). */
    private static StringBuilder texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) {
            String text = ((TextView) v).getText().toString().replace('\n', ' ');
            out.append("  text: ").append(text, 0, Math.min(80, text.length())).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * A device's media retriever decodes a video's frame for its thumbnail; Robolectric's decodes none
     * and the host's encoder passes the frames through as they are: it is handed, at thumbnail size,
     * the preview frame being recorded.
     */
    private void addVideoFrame(File video) {
        Bitmap frame = previewBitmap(glView());
        if (frame == null) return;
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(path, 500000L, Bitmap.createScaledBitmap(frame, 64, 36, true));
    }

    public static String toastText(Toast toast) {
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    /**
     * Composes the window as the device's screen shows it: the window, then the preview frame in the
     * GL view's place, then the other surfaces (overlay menu, tutorial) over it.
     */
    public File screenshot(String name) throws IOException {
        View decor = (started != null ? started.get() : getActivity()).getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        Bitmap window = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(window));
        int[] screen = new int[w * h];
        window.getPixels(screen, 0, w, 0, 0, w, h);
        for (int i = 0; i < screen.length; i++) screen[i] = blend(0xff000000, screen[i]);
        for (SurfaceView v : started != null ? new ArrayList<SurfaceView>() : surfaceViews()) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            Bitmap layer = null;
            if (v instanceof GLView) {
                layer = previewBitmap((GLView) v);
            } else if (holderOf(v) != null) {
                layer = holderOf(v).getPosted();
            }
            if (layer != null && v.getWidth() > 0 && v.getHeight() > 0) {
                drawScaled(screen, w, h, layer, at[0], at[1], v.getWidth(), v.getHeight());
            }
        }
        // The shown dialog's window, centred over the dimmed screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() && started == null ? dialog.getWindow().getDecorView() : null;
        if (top != null && top.getWidth() > 0 && top.getHeight() > 0) {
            for (int i = 0; i < screen.length; i++) screen[i] = blend(screen[i], 0x99000000);
            Bitmap layer = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
            top.draw(new Canvas(layer));
            int dw = Math.min(top.getWidth(), w), dh = Math.min(top.getHeight(), h);
            drawScaled(screen, w, h, layer, (w - dw) / 2, (h - dh) / 2, dw, dh);
        }
        SCREENS.mkdirs();
        File png = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(screen, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** The preview frame as a bitmap of the GL view's image size. */
    private static Bitmap previewBitmap(GLView view) {
        ByteBuffer frame = previewFrame(view);
        if (frame == null) return null;
        int iw = (Integer) field(view, "imageWidth"), ih = (Integer) field(view, "imageHeight");
        int bw = (Integer) field(view, "bufferWidth");
        if (iw <= 0 || ih <= 0 || frame.capacity() < bw * ih * 2) return null;
        int[] px = new int[iw * ih];
        for (int y = 0; y < ih; y++) {
            for (int x = 0; x < iw; x++) {
                int i = (y * bw + x) * 2;
                int p = (frame.get(i) & 0xff) | (frame.get(i + 1) & 0xff) << 8;
                px[y * iw + x] = 0xff000000 | (p & 0xf800) << 8 | (p & 0x07e0) << 5 | (p & 0x001f) << 3;
            }
        }
        return Bitmap.createBitmap(px, iw, ih, Bitmap.Config.ARGB_8888);
    }

    /** Draws the layer over the screen into the rectangle, scaled to fit and centred. */
    private static void drawScaled(int[] screen, int w, int h, Bitmap layer, int x0, int y0, int vw, int vh) {
        int lw = layer.getWidth(), lh = layer.getHeight();
        int[] px = new int[lw * lh];
        layer.getPixels(px, 0, lw, 0, 0, lw, lh);
        float scale = Math.min((float) vw / lw, (float) vh / lh);
        int dw = Math.round(lw * scale), dh = Math.round(lh * scale);
        int ox = x0 + (vw - dw) / 2, oy = y0 + (vh - dh) / 2;
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                int sx = ox + x, sy = oy + y;
                if (sx < 0 || sy < 0 || sx >= w || sy >= h) continue;
                int src = px[Math.min(lh - 1, (int) (y / scale)) * lw + Math.min(lw - 1, (int) (x / scale))];
                screen[sy * w + sx] = blend(screen[sy * w + sx], src);
            }
        }
    }

    /** Source over destination. */
    private static int blend(int dst, int src) {
        int a = src >>> 24;
        if (a == 255) return src;
        if (a == 0) return dst;
        int r = (((src >> 16) & 0xff) * a + ((dst >> 16) & 0xff) * (255 - a)) / 255;
        int g = (((src >> 8) & 0xff) * a + ((dst >> 8) & 0xff) * (255 - a)) / 255;
        int b = ((src & 0xff) * a + (dst & 0xff) * (255 - a)) / 255;
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
