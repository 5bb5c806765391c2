package telvezo.usb;

import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes sensor conversion gain through a vendor extension unit identified by GUID.
 */
public class GainController extends Releasable {

    private static final int GAIN_SELECTOR   = 0x0b;

    // The gain unit's expected GUID
    private static byte[] GAIN_UNIT_GUID = {
        0x0a, 0x3e, 0x18, 0x74, (byte)0x82, 0x54, 0x1a, 0x48,
        (byte)0xb4, 0x02, 0x48, (byte)0xb8, (byte)0xb8, (byte)0xc4, (byte)0x9c, (byte)0xc8
    };

    private UvcStreamer camera = null;

    GainController(UvcStreamer camera) {
        // Save the device
        this.camera = camera;
    }

    /**
     * Returns null when released, when no matching unit exists, or when it has no control with
     * selector 0x0b. The first match is used.
     */
    private UvcStreamer.UnitControl findGainControl() {
        // Bail if we're being released
        if (camera == null)
            return null;

        // Locate the gain unit for this device
        UvcStreamer.ControlUnit gainUnit = null;

        List<UvcStreamer.ControlUnit> controlUnits = camera.getControlUnits();
        for (UvcStreamer.ControlUnit unit: controlUnits) {
            // Skip non-extension units
            if (unit.getType() != UvcStreamer.UnitType.ExtensionUnit)
                continue;

            // Compare the GUIDs and select the matching unit, if found
            byte[] unitGuid = unit.getGuid();
            if (Arrays.equals(unitGuid, GAIN_UNIT_GUID)) {
                gainUnit = unit;
                break;
            }
        }

        // If we did not find the unit we're looking for, fail
        if (gainUnit == null)
            return null;

        // Extract the UVC control
        List<UvcStreamer.UnitControl> controls = gainUnit.getControls();

        // Iterate over all controls contained within the extension unit
        UvcStreamer.UnitControl result = null;

        for (int i = 0; i < controls.size(); ++i) {
            UvcStreamer.RawControl rawControl = (UvcStreamer.RawControl)controls.get(i).getControl();
            if (rawControl.getValue() == GAIN_SELECTOR) {
                result = gainUnit.findControl(controls.get(i).getControl());
                break;
            }
        }

        // Return the control we found, or NULL if none
        return result;
    }

    @Override
    protected void release() {
        // Null out the device reference
        camera = null;
    }

    //
    // PUBLIC METHODS
    //

    public UvcStreamer.SensorGain getConversionGain() {
        // Bail if we're being released
        if (camera == null)
            return UvcStreamer.SensorGain.CONVERSIONGAIN_NONE;

        // Only devices with this unit support sensor gain
        if (!camera.hasMcsW225Unit())
            return UvcStreamer.SensorGain.CONVERSIONGAIN_NONE;

        // Locate the unit control for gain
        UvcStreamer.UnitControl gainControl = findGainControl();
        if (gainControl == null)
            return UvcStreamer.SensorGain.CONVERSIONGAIN_NONE;

        // Use the gain control to read the current gain
        try {
            // Fetches from the device rather than using a cached value.
            int gainValue = (int)gainControl.fetchCurrentValue();
            if (gainValue == UvcStreamer.SensorGain.CONVERSIONGAIN_LOW.getCode()) {
                return UvcStreamer.SensorGain.CONVERSIONGAIN_LOW;
            }
            else if (gainValue == UvcStreamer.SensorGain.CONVERSIONGAIN_HIGH.getCode()) {
                return UvcStreamer.SensorGain.CONVERSIONGAIN_HIGH;
            }
        } catch (UsbException e) {
            return UvcStreamer.SensorGain.CONVERSIONGAIN_NONE;
        }

        // Unknown mode
        return UvcStreamer.SensorGain.CONVERSIONGAIN_NONE;
    }

    /**
     * Returns true for NONE even without a camera unit, since nothing is written. For other gains
     * it returns true only after a successful write.
     */
    public boolean setConversionGain(UvcStreamer.SensorGain gain) {
        // Bail if we're being released
        if (camera == null)
            return false;

        // Allow setting a "None" gain on any device
        // since it results in a no-op.
        if (gain == UvcStreamer.SensorGain.CONVERSIONGAIN_NONE)
            return true;

        // Only devices with this unit support sensor gain
        if (!camera.hasMcsW225Unit())
            return false;

        // Locate the unit control for gain
        UvcStreamer.UnitControl gainControl = findGainControl();
        if (gainControl == null)
            return false;

        // Use the gain control to set the mode
        try {
            gainControl.writeValue(gain.getCode());
        } catch (UsbException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
