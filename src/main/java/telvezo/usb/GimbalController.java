package telvezo.usb;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Drives gimbal features on any of four extension-unit GUIDs, plus the processing unit's digital
 * multiplier.
 */
public class GimbalController extends Releasable {

    // The gimbal unit's expected GUIDs
    private static byte[] GIMBAL_GUID_A = {
        0x60, (byte)0xd5, 0x3c, 0x62, 0x20, 0x57, (byte)0xc0, 0x4f,
        (byte)0xbd, (byte)0xa0, (byte)0xfb, (byte)0xc0, (byte)0xfb, 0x6b, 0x67, (byte)0xa8
    };

    private static byte[] GIMBAL_GUID_B = {
        (byte)0xe0, 0x5d, (byte)0xce, 0x5a, (byte)0xfd, (byte)0xdb, 0x35, 0x4e,
        (byte)0x86, (byte)0xc5, 0x20, 0x48, (byte)0xb2, 0x48, 0x79, 0x13
    };

    private static byte[] GIMBAL_GUID_C = {
        0x20, 0x6c, (byte)0xce, 0x5a, 0x7e, (byte)0xd7, 0x6e, 0x4e,
        (byte)0xa0, (byte)0xfc, 0x58, 0x64, 0x54, (byte)0x99, 0x79, 0x13
    };

    private static byte[] GIMBAL_GUID_D = {
        0x60, 0x5d, (byte)0xce, 0x5a, 0x61, 0x51, (byte)0xa9, 0x4e,
        (byte)0xaa, 0x71, 0x1e, 0x50, (byte)0xac, (byte)0x96, 0x79, 0x13
    };

    // Selectors for this control unit
    private static final int MODE_SELECTOR   = 0x01;
    private static final int AXIS_LOCK_SELECTOR = 0x03;
    private static final int ROLL_LOCK_SELECTOR = 0x0e;
    private static final int CALIBRATE_SELECTOR = 0x05;
    private static final int FLICKER_SELECTOR = 0x0d;

    private static final int OFF_VALUE = 0;
    private static final int ON_VALUE = 1;
    private static final int ON_FLAG = 1;
    private static final int ZERO_VALUE = 0;

    // Digital multiplier value limits
    private static final int MAX_MULTIPLIER = 4;
    private static final int MIN_MULTIPLIER = 1;

    private UvcStreamer camera = null;

    GimbalController(UvcStreamer camera) {
        // Save the device
        this.camera = camera;
    }

    /**
     * Each call searches the units again. Returns null if no gimbal unit exists or no control has
     * this selector.
     */
    private UvcStreamer.UnitControl findControl(int selector) {
        // Find the unit first
        UvcStreamer.ControlUnit gimbalUnit = findUnit();
        if (gimbalUnit == null)
            return null;

        // Extract the UVC control
        List<UvcStreamer.UnitControl> controls = gimbalUnit.getControls();

        // Iterate over all controls contained within the extension unit
        for (int i = 0; i < controls.size(); ++i) {
            UvcStreamer.RawControl rawControl = (UvcStreamer.RawControl)controls.get(i).getControl();
            if (rawControl.getValue() == selector) {
                return gimbalUnit.findControl(controls.get(i).getControl());
            }
        }

        return null;
    }

    private UvcStreamer.ControlUnit findUnit() {
        // Bail if we're being released
        if (camera == null)
            return null;

        // Locate the gimbal unit for this device
        UvcStreamer.ControlUnit gimbalUnit = null;

        List<UvcStreamer.ControlUnit> controlUnits = camera.getControlUnits();
        for (UvcStreamer.ControlUnit unit: controlUnits) {
            // Skip non-extension units
            if (unit.getType() != UvcStreamer.UnitType.ExtensionUnit)
                continue;

            // Compare the GUIDs and select the matching unit, if found
            byte[] unitGuid = unit.getGuid();
            // Any of the four GUIDs is accepted. The first matching extension unit is used.
            if (Arrays.equals(unitGuid, GIMBAL_GUID_A) ||
                Arrays.equals(unitGuid, GIMBAL_GUID_B) ||
                Arrays.equals(unitGuid, GIMBAL_GUID_C) ||
                Arrays.equals(unitGuid, GIMBAL_GUID_D)) {
                gimbalUnit = unit;
                break;
            }
        }

        // Null if we did not find the unit we're looking for
        return gimbalUnit;
    }

    /**
     * Writes 1 to the flicker selector. Errors are only logged.
     */
    private void resetAntiFlicker() {
        // Locate the unit control for anti-flicker
        UvcStreamer.UnitControl flickerControl = findControl(FLICKER_SELECTOR);
        if (flickerControl == null)
            return;

        try {
            flickerControl.writeValue(1);
        } catch (UsbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
        // Null out the device reference
        camera = null;
    }

    //
    // PUBLIC METHODS
    //

    public enum GimbalMode {
        GIMBAL_KEEP_HORIZONTAL_ANGLE(0),
        GIMBAL_LENS_OPTICAL_AXIS(1),
        GIMBAL_OFF(2);

        private int value;

        GimbalMode(int mode) {
            this.value = mode;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * Returns 0 when released, when the control is absent, or when it is not gettable. Otherwise
     * it returns the control's current value.
     */
    public int getDigitalMultiplier() {
        // Bail if we're being released
        if (camera == null)
            return 0;

        // If the control isn't gettable, treat it as if we got 0
        UvcStreamer.UnitControl control = camera.getProcessingUnit().findControl(UvcStreamer.ProcessingControl.DIGITAL_MULTIPLIER);
        if (control == null || !control.isGettable())
            return 0;

        return (int)control.getCurrentValue();
    }

    /**
     * Device value 0 maps to keep-horizontal and 2 maps to off. Every other value, including 1,
     * reports lens optical axis. Errors and missing units report off.
     */
    public GimbalMode getGimbalMode() {
        // Bail if we're being released
        if (camera == null)
            return GimbalMode.GIMBAL_OFF;

        // Only XA412 gimbals support a gimbal mode
        if (!camera.hasMcsXa412Unit())
            return GimbalMode.GIMBAL_OFF;

        // Locate the unit control for mode
        UvcStreamer.UnitControl modeControl = findControl(MODE_SELECTOR);
        if (modeControl == null)
            return GimbalMode.GIMBAL_OFF;

        // Use the gimbal control to get XA412 state
        try {
            int modeValue = (int)modeControl.fetchCurrentValue();
            if (modeValue == GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE.getValue()) {
                return GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE;
            }
            else if (modeValue == GimbalMode.GIMBAL_OFF.getValue()) {
                return GimbalMode.GIMBAL_OFF;
            }
        } catch (UsbException e) {
            e.printStackTrace();
            return GimbalMode.GIMBAL_OFF;
        }

        // Any other value means lens optical axis mode
        return GimbalMode.GIMBAL_LENS_OPTICAL_AXIS;
    }

    /**
     * A device value of 0 (OFF_VALUE) means locked, matching setAxisLock, which writes 0 to lock.
     */
    public boolean isAxisLocked() {
        // Bail if we're being released
        if (camera == null)
            return false;

        // Only XA412 gimbals support an axis lock setting
        if (!camera.hasMcsXa412Unit())
            return false;

        // Locate the unit control for axis lock
        UvcStreamer.UnitControl axisLockControl = findControl(AXIS_LOCK_SELECTOR);
        if (axisLockControl == null)
            return false;

        // Use the gimbal control to get XA412 state
        try {
            int modeValue = (int)axisLockControl.fetchCurrentValue();
            return (modeValue == OFF_VALUE);
        } catch (UsbException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * As with the axis lock, a device value of 0 means roll locked.
     */
    public boolean isRollLocked() {
        // Bail if we're being released
        if (camera == null)
            return false;

        // Only XA412 gimbals support a roll lock setting
        if (!camera.hasMcsXa412Unit())
            return false;

        // Locate the unit control for roll lock
        UvcStreamer.UnitControl rollLockControl = findControl(ROLL_LOCK_SELECTOR);
        if (rollLockControl == null)
            return false;

        // Use the gimbal control to get XA412 state
        try {
            int modeValue = (int)rollLockControl.fetchCurrentValue();
            return (modeValue == OFF_VALUE);
        } catch (UsbException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean startCalibration() {
        // Bail if we're being released
        if (camera == null)
            return false;

        // Only XA412 gimbals support calibration
        if (!camera.hasMcsXa412Unit())
            return false;

        // Locate the unit control for calibrating
        UvcStreamer.UnitControl calibrateControl = findControl(CALIBRATE_SELECTOR);
        if (calibrateControl == null)
            return false;

        // Use the gimbal control to start calibration
        try {
            calibrateControl.writeValue(ON_VALUE);
        } catch (UsbException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Calibration runs only after roll lock has been turned off, and only if it was locked. Both
     * steps ignore their result.
     */
    protected void applyStartupSettings() {
        // If roll lock is enabled, disable it and recalibrate the gimbal
        if (isRollLocked()) {
            setRollLock(false);
            startCalibration();
        }

        // Only run on hardware whose name starts with "mt"
        if (Build.HARDWARE.indexOf("mt") == 0)
            resetAntiFlicker();
    }

    /**
     * Accepts 1 to 4 inclusive, e.g. 5 or 0 returns false without writing. It does not need the
     * XA412 unit.
     */
    public boolean setDigitalMultiplier(int multiplier) {
        // Bail if we're being released
        if (camera == null)
            return false;

        // No XA412-specific requirement for digital multiplier

        // Validate argument against the min/max value
        if (multiplier > MAX_MULTIPLIER || multiplier < MIN_MULTIPLIER)
            return false;

        // If the control isn't settable, fail
        UvcStreamer.UnitControl control = camera.getProcessingUnit().findControl(UvcStreamer.ProcessingControl.DIGITAL_MULTIPLIER);
        if (control == null || !control.isSettable())
            return false;

        try {
            control.writeValue(multiplier);
        }
        catch (UsbException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes the enum's numeric value: 0, 1 or 2.
     */
    public boolean setGimbalMode(GimbalMode mode) {
        // Bail if we're being released
        if (camera == null)
            return false;

        // Only XA412 gimbals support a mode setting
        if (!camera.hasMcsXa412Unit())
            return false;

        // Locate the unit control for mode
        UvcStreamer.UnitControl modeControl = findControl(MODE_SELECTOR);
        if (modeControl == null)
            return false;

        // Use the gimbal control to set the mode
        try {
            modeControl.writeValue(mode.getValue());
        } catch (UsbException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean setAxisLock(boolean lock) {
        // Bail if we're being released
        if (camera == null)
            return false;

        // Only XA412 gimbals support an axis lock setting
        if (!camera.hasMcsXa412Unit())
            return false;

        // Locate the unit control for axis lock
        UvcStreamer.UnitControl axisLockControl = findControl(AXIS_LOCK_SELECTOR);
        if (axisLockControl == null)
            return false;

        // Use the gimbal control to set axis lock
        try {
            // The value is inverted: lock writes 0 and unlock writes 1, which isAxisLocked reads
            // back as locked for 0.
            long lockVal = lock ? OFF_VALUE : ON_VALUE;
            axisLockControl.writeValue(lockVal);
        } catch (UsbException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean setRollLock(boolean lock) {
        // Bail if we're being released
        if (camera == null)
            return false;

        // Only XA412 gimbals support a roll lock setting
        if (!camera.hasMcsXa412Unit())
            return false;

        // Locate the unit control for roll lock
        UvcStreamer.UnitControl rollLockControl = findControl(ROLL_LOCK_SELECTOR);
        if (rollLockControl == null)
            return false;

        // Use the gimbal control to set roll lock
        try {
            // The same inversion applies to roll lock: true writes 0.
            long lockVal = lock ? OFF_VALUE : ON_VALUE;
            rollLockControl.writeValue(lockVal);
        } catch (UsbException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
