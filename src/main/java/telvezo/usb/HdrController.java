package telvezo.usb;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an HDR extension unit that takes JSON-RPC commands. A command goes out through the set
 * control, completion is polled on the poll control, and the reply is read from the get control.
 */
public class HdrController extends Releasable {

    private static final int INFO_SELECTOR    = 1;
    private static final int CONTROL_SELECTOR = 2;

    // Control selectors in the HDR unit
    private static final int SET_SELECTOR  = 2;
    private static final int GET_SELECTOR  = 3;
    private static final int POLL_SELECTOR = 4;

    private static final int PAYLOAD_SIZE  = 4;
    private static final int BUFFER_LIMIT  = 8;

    private static final int READ_FLAG     = 1;
    private static final int WRITE_FLAG    = 2;

    // The HDR unit's expected GUID
    private static byte[] HDR_UNIT_GUID = {
        (byte)0xce, 0x51, 0x7b, 0x1c, (byte)0xb9, (byte)0xd0, (byte)0x96, 0x4f,
        (byte)0x9e, (byte)0x89, (byte)0xaa, (byte)0xf3, 0x74, 0x29, 0x0e, 0x4c
    };

    private static byte[] GET_HDR_REQUEST =
        "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"getHDR\",\"params\":[]}".getBytes();
    private static String  SET_HDR_TEMPLATE =
        "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"setHDR\",\"params\":[{\"param1\": %s}]}";

    private UvcStreamer              device = null;
    private UvcStreamer.UnitControl setControl = null;
    private UvcStreamer.UnitControl getControl = null;
    private UvcStreamer.UnitControl pollControl = null;

    HdrController(UvcStreamer device) {
        // Just remember the provided device
        this.device = device;
    }

    private void clearControls() {
        // Remove all cached unit controls
        setControl = null;
        getControl = null;
        pollControl = null;
    }

    /**
     * Returns true only when an extension unit with the HDR GUID exists and exposes all three
     * selectors. Controls are looked up again on each call, so they follow the device's current
     * unit list.
     */
    private boolean findControls() {
        // Locate the HDR unit for this device
        UvcStreamer.ControlUnit hdrUnit = null;

        List<UvcStreamer.ControlUnit> controlUnits = device.getControlUnits();
        for (UvcStreamer.ControlUnit unit: controlUnits) {
            // Skip non-extension units
            if (unit.getType() != UvcStreamer.UnitType.ExtensionUnit)
                continue;

            // Compare the GUIDs and select the matching unit, if found
            byte[] unitGuid = unit.getGuid();
            // The first extension unit whose GUID matches byte for byte wins; later duplicates are
            // ignored.
            if (Arrays.equals(unitGuid, HDR_UNIT_GUID)) {
                hdrUnit = unit;
                break;
            }
        }

        // If we did not find the unit we're looking for, fail
        if (hdrUnit == null)
            return false;

        // Clear all our device control information
        clearControls();

        // Extract the three control objects for our extension unit
        List<UvcStreamer.UnitControl> controls = hdrUnit.getControls();

        // Iterate over all controls contained within the extension unit
        for (int i = 0; i < controls.size(); ++i) {
            // Each control's raw value is its selector number within the unit.
            UvcStreamer.RawControl rawControl = (UvcStreamer.RawControl)controls.get(i).getControl();
            if (rawControl.getValue() == SET_SELECTOR)
                setControl = hdrUnit.findControl(controls.get(i).getControl());
            else if (rawControl.getValue() == GET_SELECTOR)
                getControl = hdrUnit.findControl(controls.get(i).getControl());
            else if (rawControl.getValue() == POLL_SELECTOR)
                pollControl = hdrUnit.findControl(controls.get(i).getControl());

            // Stops early once all three are cached. A repeated selector before that point
            // overwrites the earlier match.
            if (setControl != null && getControl != null && pollControl != null)
                break;
        }

        // Only return success if we've found all three control objects
        return setControl != null && getControl != null && pollControl != null;
    }

    /**
     * Only drops the device. The cached controls stay, but the public methods check the device
     * first.
     */
    @Override
    protected void release() {
        // Null out the device reference
        device = null;
    }

    //
    // PUBLIC METHODS
    //

    public boolean getHdr() throws UsbException {
        // Catch attempts to query while the device is being released
        if (device == null || !device.isStreaming())
            return false;

        // Make sure we can find the necessary USB controls
        if (!findControls())
            return false;

        //
        // Write a getHDR command to ask the device for its current HDR state
        //
        int setControlSize = setControl.getDataSize();
        // The buffer always spans the control's full data size, whatever the payload length. Byte
        // 0 stays zero.
        byte[] setBuffer = new byte[setControlSize];

        // Construct the transfer buffer: the second byte holds the payload length,
        // the JSON payload starts at the third byte
        System.arraycopy(GET_HDR_REQUEST, 0, setBuffer, 2, GET_HDR_REQUEST.length);
        // The length is stored in one byte. The request here is well under 127 bytes.
        setBuffer[1] = (byte)GET_HDR_REQUEST.length;

        // Sends the command. Polling must follow, because the reply is not ready at once.
        setControl.writeRaw(setBuffer, setControlSize);

        //
        // Wait for the response by polling the poll control
        //
        int pollControlSize = pollControl.getDataSize();
        byte[] pollBuffer = new byte[pollControlSize];
        int pollCount = 0;

        // A poll value of 4 in byte 0 means the reply is ready. At most 101 polls are made, with
        // no delay between them.
        while (device.isStreaming()) {
            pollControl.readRaw(pollBuffer, pollControlSize);
            if (pollBuffer[0] == 4)
                break;

            // Give up after too many polls
            if (++pollCount > 100)
                return false;
        }

        // Bail if the device was unplugged
        if (!device.isStreaming())
            return false;

        // Read the result buffer from the get control
        int getControlSize = getControl.getDataSize();
        byte[] getBuffer = new byte[getControlSize];

        getControl.readRaw(getBuffer, getControlSize);

        // The second byte has the JSON payload size
        int jsonSize = getBuffer[1];
        byte[] jsonBuffer = new byte[jsonSize];

        System.arraycopy(getBuffer, 2, jsonBuffer, 0, jsonSize);

        // Get the "result" object from the JSON RPC response
        try {
            JSONObject jsonObject = new JSONObject(new String(jsonBuffer));
            JSONArray resultArray = jsonObject.getJSONArray("result");
            if (resultArray.length() > 0) {
                // Parse the HDR value
                JSONObject resultObject = (JSONObject)resultArray.get(0);
                // The device reports "hdr" as a string, so only the exact text "true" counts as
                // on.
                return resultObject.getString("hdr").equals("true");
            }
        } catch (JSONException e) {
            // Failed to get the result array or HDR value from the JSON string
            return false;
        }

        // Failed to parse the HDR state
        return false;
    }

    /**
     * Sends setHDR and waits for completion. Every failure path returns silently, with no result
     * reported.
     */
    public void setHdr(boolean hdr) throws UsbException {
        // Catch attempts to query while the device is being released
        if (device == null || !device.isStreaming())
            return;

        // Make sure we can find the necessary USB controls
        if (!findControls())
            return;

        //
        // Write a setHDR command with the requested state
        //
        int setControlSize = setControl.getDataSize();

        // Render the command template with the specified boolean
        String hdrArg = hdr ? "true" : "false";
        // The boolean is placed unquoted, giving a JSON literal, e.g. {"param1": true}.
        String hdrCmd = String.format(SET_HDR_TEMPLATE, hdrArg);

        // Construct the transfer buffer
        byte[] setBuffer = new byte[setControlSize];
        byte[] hdrCmdBytes = hdrCmd.getBytes();
        
        System.arraycopy(hdrCmdBytes, 0, setBuffer, 2, hdrCmdBytes.length);
        // Same framing as getHdr: the length goes in byte 1 and the payload starts at byte 2.
        setBuffer[1] = (byte)hdrCmdBytes.length;

        setControl.writeRaw(setBuffer, setControlSize);

        //
        // Wait for the response by polling the poll control
        //
        int pollControlSize = pollControl.getDataSize();
        byte[] pollBuffer = new byte[pollControlSize];
        int pollCount = 0;

        while (device.isStreaming()) {
            pollControl.readRaw(pollBuffer, pollControlSize);
            if (pollBuffer[0] == 4)
                break;

            // Give up after too many polls
            if (++pollCount > 100)
                return;
        }

        // Bail if the device was unplugged
        if (!device.isStreaming())
            return;

        // Read the result buffer from the get control
        int getControlSize = getControl.getDataSize();
        byte[] getBuffer = new byte[getControlSize];

        // The reply is read to complete the exchange, but its content is not checked.
        getControl.readRaw(getBuffer, getControlSize);
    }

};
