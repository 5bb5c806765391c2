/*
 * Binds the camera-control widgets of one dialog view to UVC unit controls, and writes both user
 * changes and stored start-up values to the camera. A static table of ControlSpec rows pairs each
 * primary selector with an optional auto selector and with the label, slider and check-box
 * resource ids. bindAll walks that table and hands each row to the slider, check-box, power-line
 * radio or pan/tilt binder, depending on which ids are non-zero. The binders install listeners
 * that write through UnitControl and pass errors to the CameraCallbacks given to the public
 * constructor. That constructor applies the values in a ValueStore through applyControlValue and
 * falls back to restoreDefaults if a write throws. Pan and tilt share one control whose value
 * packs pan in the low 32 bits and tilt in the high 32 bits.
 */
package telvezo.app.usbcamera.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import telvezo.app.usbcamera.CameraCallbacks;
import telvezo.app.usbcamera.CameraController;
import telvezo.usb.UsbException;
import telvezo.usb.UvcStreamer;
import telvezo.usb.UvcStreamer.CameraTerminalControl;
import telvezo.usb.UvcStreamer.ControlSelector;
import telvezo.usb.UvcStreamer.ControlUnit;
import telvezo.usb.UvcStreamer.UnitControl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static telvezo.app.usbcamera.RD.id;
import static telvezo.app.usbcamera.RD.string;
import static telvezo.usb.UvcStreamer.CameraTerminalControl.AUTO_EXPOSURE_MODE;
import static telvezo.usb.UvcStreamer.CameraTerminalControl.AUTO_EXPOSURE_PRIORITY;
import static telvezo.usb.UvcStreamer.CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE;
import static telvezo.usb.UvcStreamer.CameraTerminalControl.FOCUS_ABSOLUTE;
import static telvezo.usb.UvcStreamer.CameraTerminalControl.IRIS_ABSOLUTE;
import static telvezo.usb.UvcStreamer.CameraTerminalControl.PAN_TILT_ABSOLUTE;
import static telvezo.usb.UvcStreamer.CameraTerminalControl.ZOOM_ABSOLUTE;
import static telvezo.usb.UvcStreamer.ProcessingControl.BACKLIGHT_COMPENSATION;
import static telvezo.usb.UvcStreamer.ProcessingControl.BRIGHTNESS;
import static telvezo.usb.UvcStreamer.ProcessingControl.CONTRAST;
import static telvezo.usb.UvcStreamer.ProcessingControl.DIGITAL_MULTIPLIER;
import static telvezo.usb.UvcStreamer.ProcessingControl.DIGITAL_MULTIPLIER_LIMIT;
import static telvezo.usb.UvcStreamer.ProcessingControl.GAIN;
import static telvezo.usb.UvcStreamer.ProcessingControl.GAMMA;
import static telvezo.usb.UvcStreamer.ProcessingControl.HUE;
import static telvezo.usb.UvcStreamer.ProcessingControl.HUE_AUTO;
import static telvezo.usb.UvcStreamer.ProcessingControl.POWER_LINE_FREQUENCY;
import static telvezo.usb.UvcStreamer.ProcessingControl.SATURATION;
import static telvezo.usb.UvcStreamer.ProcessingControl.SHARPNESS;
import static telvezo.usb.UvcStreamer.ProcessingControl.WHITE_BALANCE_TEMPERATURE;
import static telvezo.usb.UvcStreamer.ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO;

/**
 * CameraControlDialog is a dialog class to deal with camera control.
 */
public class CameraControlDialog {
    /**
     * Sentinel for "no value". getCurrentValue returns it for a missing or unreadable control, and
     * ValueStore returns it for an absent selector. For rows other than pan/tilt, the constructor
     * skips stored values that are not greater than it.
     */
    public static final long UNSET_VALUE = -999999L;
    /**
     * Used as both halves of packPair to build the pan/tilt sentinel, which ValueStore returns
     * when no pan/tilt value is stored and which the constructor compares against.
     */
    public static final int ARC_MIN = -648000;
    public static final int ARC_MAX = +648000;
    /** off / ether / both */
    private static final int FLAG_NONE      = 0b0001;
    /**
     * Codes written to the auto exposure mode control by packFlags. isAutoValue reads them back,
     * counting 2 or 8 as exposure-time auto and 2 or 4 as iris auto. So 1 means neither is auto, 2
     * both, 4 iris only and 8 exposure time only.
     */
    private static final int FLAG_BOTH      = 0b0010;
    private static final int FLAG_FIRST_OFF = 0b0100;
    private static final int FLAG_SECOND_OFF= 0b1000;

    /**
     * Table that drives bindAll, restoreDefaults and the constructor, in this order; its index is
     * the controlCode accepted by getPrimaryControl and getSecondaryControl. A zero id means the
     * row has no such widget. Rows with a seek bar go to bindControl, rows with only a check box
     * go to bindCheckBoxControl, and the power-line row (all ids zero) and the two pan/tilt rows
     * go to their own binders. PAN_TILT_ABSOLUTE appears twice, once with the pan label and once
     * with the tilt label. Exposure time and iris both name AUTO_EXPOSURE_MODE as their auto
     * control.
     */
    private static final ControlSpec[] CONTROLS = {
            new ControlSpec(ZOOM_ABSOLUTE, null,
                    id("textView_label_zoom"), string("ct_zoom"),
                    id("seekBar_zoom"), 0),
            new ControlSpec(FOCUS_ABSOLUTE, CameraTerminalControl.FOCUS_AUTO,
                    id("textView_label_focus"), string("ct_focus"),
                    id("seekBar_focus"), id("checkBox_focus_auto")),
            new ControlSpec(BRIGHTNESS, null,
                    id("textView_label_brightness"), string("pu_brightness"),
                    id("seekBar_brightness"), 0),
            new ControlSpec(CONTRAST, null,
                    id("textView_label_contrast"), string("pu_contrast"),
                    id("seekBar_contrast"), 0),
            new ControlSpec(SATURATION, null,
                    id("textView_label_saturation"), string("pu_saturation"),
                    id("seekBar_saturation"), 0),
            new ControlSpec(SHARPNESS, null,
                    id("textView_label_sharpness"), string("pu_sharpness"),
                    id("seekBar_sharpness"), 0),
            new ControlSpec(GAMMA, null,
                    id("textView_label_gamma"), string("pu_gamma"),
                    id("seekBar_gamma"), 0),
            new ControlSpec(GAIN, null,
                    id("textView_label_gain"), string("pu_gain"),
                    id("seekBar_gain"), 0),
            new ControlSpec(HUE, HUE_AUTO,
                    id("textView_label_hue"), string("pu_hue"),
                    id("seekBar_hue"), id("checkBox_hue_auto")),
            new ControlSpec(WHITE_BALANCE_TEMPERATURE, WHITE_BALANCE_TEMPERATURE_AUTO,
                    id("textView_label_whitebalancetemparature"), string("pu_whitebalancetemparature"),
                    id("seekBar_whitebalancetemparature"), id("checkBox_whitebalancetemparature_auto")),
            new ControlSpec(POWER_LINE_FREQUENCY, null, 0, 0, 0, 0),
            new ControlSpec(CameraTerminalControl.SCANNING_MODE, null,
                    id("textView_label_scanningmode"), string("ct_scanningmode"),
                    0, id("checkBox_scanningmode")),
            new ControlSpec(EXPOSURE_TIME_ABSOLUTE, CameraTerminalControl.AUTO_EXPOSURE_MODE,
                    id("textView_label_ae"), string("ct_ae"),
                    id("seekBar_ae"), id("checkBox_ae_auto")),
            new ControlSpec(AUTO_EXPOSURE_PRIORITY, null,
                    id("textView_label_ae_priority"), string("ct_ae_priority"),
                    0, id("checkBox_ae_priority")),
            new ControlSpec(IRIS_ABSOLUTE, CameraTerminalControl.AUTO_EXPOSURE_MODE,
                    id("textView_label_iris"), string("ct_iris"),
                    id("seekBar_iris"), id("checkBox_iris_auto")),
            new ControlSpec(PAN_TILT_ABSOLUTE, null,
                    id("textView_label_pan"), string("ct_pan"),
                    0, 0),
            new ControlSpec(PAN_TILT_ABSOLUTE, null,
                    id("textView_label_tilt"), string("ct_tilt"),
                    0, 0),
            new ControlSpec(CameraTerminalControl.ROLL_ABSOLUTE, null,
                    id("textView_label_roll"), string("ct_roll"),
                    id("seekBar_roll"), 0),
            new ControlSpec(CameraTerminalControl.PRIVACY, null,
                    id("textView_label_privacy"), string("ct_privacy"),
                    0, id("checkBox_privacy")),
            new ControlSpec(BACKLIGHT_COMPENSATION, null,
                    id("textView_label_backlight"), string("pu_backlight"),
                    id("seekBar_backlight"), 0),
            new ControlSpec(DIGITAL_MULTIPLIER, null,
                    id("textView_label_digital_multi"), string("pu_digital_multi"),
                    id("seekBar_digital_multi"), 0),
            new ControlSpec(DIGITAL_MULTIPLIER_LIMIT, null,
                    id("textView_label_digital_limit"), string("pu_digital_limit"),
                    id("seekBar_digital_limit"), 0),
    };

    /** Error reporter */
    private CameraCallbacks errorReporter = null;

    private CameraControlDialog() {
        super();
    }

    /**
     * Fix value with step
     */
    private long alignToStep(final long step, final long minimum, final long value) {
        // Snaps a slider progress (an offset above the minimum) to a whole number of steps and
        // turns it back into a control value. The division truncates, so with step 5, minimum 10
        // and value 23 it computes 23/5 = 4, then 4*5 = 20, then 20+10 = 30. A step of zero makes
        // the division throw ArithmeticException.
        long ret = value;
        ret /= step;
        ret *= step;
        ret += minimum;
        return ret;
    }

    /**
     * Fix value with correct step.
     */
    private long alignControlValue(final UnitControl control, final long value) {
        // Called from SliderListener, where value is the seek bar progress rather than an absolute
        // control value.
        return alignToStep(control.getStepValue(), control.getMinimum(), value);
    }

    /**
     * Shows the power line frequency control as a radio group. Values 0, 1 and 2 select the
     * disabled, 50 Hz and 60 Hz buttons, and checking a button writes the matching value back. The
     * group and label are disabled, with no listener, when the control is missing, cannot be both
     * read and written, or reports default capability. The value is fetched from the device first
     * only when isInit is true; otherwise the control's last value is shown.
     */
    private void bindPowerLineFrequency(final View view, final UnitControl control, final boolean isInit) throws UsbException {
        TextView labelView = (TextView) view.findViewById(id("textView_label_powerlinefrequency"));
        RadioGroup radioGroup = (RadioGroup) view.findViewById(id("radioGroup_powerlinefrequency"));
        if (    control == null
                || !control.isSettable()
                || !control.isGettable()
                || control.isDefaultCapable()) {
            labelView.setEnabled(false);
            radioGroup.setEnabled(false);
            return;
        }
        if (isInit) {
            control.fetchCurrentValue();
        }
        // Any other current value leaves the group's checked state as it was.
        switch ((int) control.getCurrentValue()) {
        case 0:
            radioGroup.check(id("radioButton_freq_disabled"));
            break;
        case 1:
            radioGroup.check(id("radioButton_freq_50hz"));
            break;
        case 2:
            radioGroup.check(id("radioButton_freq_60hz"));
            break;
        default:
            break;
        }
        // An unrecognised button id writes 0. Write failures go to errorReporter instead of
        // escaping the listener.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int val;
            if (id("radioButton_freq_disabled") == checkedId) { val = 0; }
            else if (id("radioButton_freq_50hz")== checkedId) { val = 1; }
            else if (id("radioButton_freq_60hz")== checkedId) { val = 2; }
            else                                        { val = 0; }
            try {
                control.writeValue(val);
            } catch (UsbException e) {
                errorReporter.onError(e);
            }
        });
    }

    /**
     * Binds one of the two pan/tilt table rows; bindAll calls it once with the pan label and once
     * with the tilt label. Each call sizes, shows and positions both sliders from the halves of
     * the packed range. Only the slider chosen by the label gets a listener and value text, so
     * after both calls each slider has its own PanTiltSeekListener.
     */
    private void bindPanTiltSliders(final View view, final UnitControl control, final ControlSpec spec) throws UsbException {
        // The axis is chosen by comparing label ids, because both rows share one selector.
        final boolean panCtrl = spec.labelId == id("textView_label_pan");
        final TextView labelView = (TextView) view.findViewById(spec.labelId);
        final String labelTitle = view.getContext().getString(spec.labelTextId);
        SeekBar panSeek = (SeekBar) view.findViewById(id( "seekBar_pan"));
        SeekBar tiltSeek = (SeekBar) view.findViewById(id( "seekBar_tilt"));
        if (control == null) {
            panSeek.setVisibility(View.GONE);
            panSeek.setProgress(0);
            tiltSeek.setVisibility(View.GONE);
            tiltSeek.setProgress(0);
            labelView.setVisibility(View.GONE);
            return;
        }

        // decodeDigits splits the packed minimum and maximum into pan (low half) and tilt (high
        // half). For example, a minimum of packPair(-10, -5) and a maximum of packPair(10, 5) give
        // slider ranges of 20 and 10.
        long max = control.getMaximum();
        long min = control.getMinimum();
        long maxValueP = decodeDigits(max, true);
        long maxValueT = decodeDigits(max, false);
        long minValueP = decodeDigits(min, true);
        long minValueT = decodeDigits(min, false);
        panSeek.setMax((int) (maxValueP - minValueP));
        tiltSeek.setMax((int) (maxValueT - minValueT));
        panSeek.setVisibility(View.VISIBLE);
        tiltSeek.setVisibility(View.VISIBLE);
        labelView.setVisibility(View.VISIBLE);

        // A read-only control shows the cached value, since this path does no fetch. A control
        // that can be neither read nor written shows zero with "(Inv)".
        if (! control.isSettable()) {
            panSeek.setEnabled(false);
            tiltSeek.setEnabled(false);
            if (control.isGettable()) {
                // Each half of the packed value goes to its own slider.
                panSeek.setProgress(toProgress(decodeDigits(control.getCurrentValue(), true), minValueP));
                tiltSeek.setProgress(toProgress(decodeDigits(control.getCurrentValue(), false), minValueT));
                labelView.setEnabled(false);
                labelView.setText(String.format("%s (RO)", labelTitle));
            } else {
                // Invalid unavailable
                panSeek.setProgress(0);
                tiltSeek.setProgress(0);
                labelView.setEnabled(false);
                labelView.setText(String.format("%s (Inv)", labelTitle));
            }
            return;
        } else {
            if (! control.isGettable()) {
                // No effect returned.
                panSeek.setProgress(0);
                tiltSeek.setProgress(0);
                labelView.setEnabled(false);
                labelView.setText(String.format("%s (Inv)", labelTitle));
                return;
            }
        }
        panSeek.setEnabled(true);
        tiltSeek.setEnabled(true);

        // Only the fully readable and writable case fetches a fresh value before placing both
        // thumbs.
        control.fetchCurrentValue();
        long value = control.getCurrentValue();
        long panValue = decodeDigits(value, true);
        long tiltValue = decodeDigits(value, false);

        panSeek.setProgress(toProgress(panValue, minValueP));
        tiltSeek.setProgress(toProgress(tiltValue, minValueT));
        if (panCtrl) {
            // The explicit locale makes the %d formatting independent of the device's default
            // locale.
            labelView.setText(String.format(Locale.JAPAN, "%s (%d)", labelTitle, panValue));
            panSeek.setOnSeekBarChangeListener(new PanTiltSeekListener(control, labelView, labelTitle, true));
        } else {
            labelView.setText(String.format(Locale.JAPAN, "%s (%d)", labelTitle, tiltValue));
            tiltSeek.setOnSeekBarChangeListener(new PanTiltSeekListener(control, labelView, labelTitle, false));
        }
    }

    /**
     * Binds an on/off control to a check box. The box is checked when the cached value is exactly
     * 1, and it gets a click listener only when the control can be both read and written. A
     * read-only or write-only control gets a disabled box, checked for any non-zero value. A
     * missing control or check box hides the label and any box.
     */
    private void bindCheckBoxControl(final View view, final UnitControl control, final ControlSpec spec) {
        TextView labelView = (TextView) view.findViewById(spec.labelId);
        CheckBox checkBox = spec.checkBoxId == 0 ? null : (CheckBox) view.findViewById(spec.checkBoxId);
        if (control == null || checkBox == null) {
            labelView.setVisibility(View.GONE);
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
            return;
        }
        long current = control.getCurrentValue();
        checkBox.setChecked(current == 1L);
        if (control.isSettable() && control.isGettable()) {
            checkBox.setEnabled(true);
        } else {
            checkBox.setEnabled(false);
            checkBox.setChecked(control.getCurrentValue() != 0L);
            return;
        }
        // After writing 1 or 0, the method calls itself to refresh the box. setOnClickListener
        // replaces the earlier listener, so repeated clicks do not stack listeners.
        checkBox.setOnClickListener(v -> {
            try {
                long updated = checkBox.isChecked() ? 1L : 0L;
                control.writeValue(updated);
                bindCheckBoxControl(view, control, spec);
            } catch (UsbException e) {
                errorReporter.onError(e);
            }
        });
    }

    /**
     * Making a pair of short value (as int).
     * @param u0 lower 32 bits
     * @param u1 upper 32 bits
     * @return packed value
     */
    public static long packPair(final int u0, final int u1) {
        // Integer.toHexString prints the int as unsigned hex, so parseLong yields 0 to 4294967295
        // and a negative half is zero-extended; packPair(-1, 0) is 4294967295. The low part never
        // reaches bit 32, so adding it cannot carry into the upper half, and decodeDigits recovers
        // a from the low half and b from the high half. A negative upper int makes the whole long
        // negative.
        String vLower = Integer.toHexString(u0);    // lower
        String vUpper = Integer.toHexString(u1);    // upper
        long lPart = Long.parseLong(vLower, 16) ;	// Lower
        long uPart = Long.parseLong(vUpper, 16) << 32;
        return uPart + lPart;
    }

    /**
     * Convert inner long value to sating value.
     * @param value binding value.
     * @param min minimum value.
     * @return seek progress.
     */
    private int toProgress(final long value, final long min) {
        // Progress is the distance above the minimum, truncated to int; with minimum -10, a value
        // of 5 gives progress 15.
        return (int) (value - min);
    }

    private int progressOf(final UnitControl control) {
        // Reads the control's cached current value; it does not fetch.
        return toProgress(control.getCurrentValue(), control.getMinimum());
    }

    /**
     * Retrieve the auto control's selector.
     * @param controlCode Index of control designation.
     * @return Auto control selector attached to the primary control.
     */
    public static ControlSelector getSecondaryControl(final int controlCode) {
        // Returns null for an index at or past the table length.
        if (getControlCount() <= controlCode) {
            return null;
        }
        return getControls()[controlCode].autoControl;
    }

    /**
     * Encode flags and make a value.
     * @param exposureAuto primary switch
     * @param irisAuto secondary switch
     * @return encoded values.
     */
    private long packFlags(final boolean exposureAuto, final boolean irisAuto) {
        // Maps the two switches onto the FLAG codes so that isAutoValue can read them back.
        // true/true gives 2, true/false gives 8, false/true gives 4 and false/false gives 1.
        if (exposureAuto == false && irisAuto == false) {
            return FLAG_NONE;
        }
        if (exposureAuto == false) {
            return FLAG_FIRST_OFF;
        }
        if (irisAuto == false) {
            return FLAG_SECOND_OFF;
        }
        return FLAG_BOTH;
    }

    private UnitControl findControl(final UvcStreamer streamer, final ControlSelector selector) {
        // Searches the input terminal first and the processing unit only when the input terminal
        // has no control for the selector. A selector found in both therefore resolves to the
        // input terminal's control. Rows without an auto control pass a null selector here.
        ControlUnit ins = streamer.getInputTerminal();
        ControlUnit pr = streamer.getProcessingUnit();
        UnitControl control = ins.findControl(selector);
        return control != null ? control : pr.findControl(selector);
    }

    /**
     * Get the count of control ID.
     * @return control count
     */
    public static int getControlCount() {
        return getControls().length;
    }

    protected static ControlSpec[] getControls() {
        return CONTROLS;
    }

    /**
     * Retrieve primary control selector for seek bar.
     * @param controlCode Index of control designation.
     * @return null when the index is out of range.
     */
    public static ControlSelector getPrimaryControl(final int controlCode) {
        if (getControlCount() <= controlCode) {
            return null;
        }
        return getControls()[controlCode].primary;
    }

    /**
     * Computes corresponding numerical values of hex values in each 4 bits.
     */
    private int decodeDigits(final long word, boolean isLow) {
        // Each nibble is masked and shifted back to its own place, so the sum rebuilds the same 32
        // bits. The result is the low half of word when isLow is true and the high half otherwise,
        // read as a signed int. For word 0x00000005FFFFFFF6 it gives -10 for the low half and 5
        // for the high half.
        int v_int = (int) (isLow ? word : (word >> 32));
        return  (v_int & 0x0f)
                + (((v_int >> 4) & 0x0f) << 4)
                + (((v_int >> 8) & 0x0f) << 8)
                + (((v_int >> 12) & 0x0f) << 12)
                + (((v_int >> 16) & 0x0f) << 16)
                + (((v_int >> 20) & 0x0f) << 20)
                + (((v_int >> 24) & 0x0f) << 24)
                + (((v_int >> 28) & 0x0f) << 28);
    }

    /**
     * Check the value is corresponding to "auto".
     * @param auto Current value
     * @param related related target control.
     * @return true for auto
     */
    private boolean isAutoValue(final long auto, final ControlSelector related) {
        // Exposure time counts 2 or 8 as auto, other controls 2 or 4.
        if (EXPOSURE_TIME_ABSOLUTE == related) {
            if (auto == 2L || auto == 8L) {
                return true;
            }
        } else {
            if (auto == 2L || auto == 4L) {
                return true;
            }
        }
        // Any value outside the accepted pair, including 1 from packFlags(false, false), counts as
        // manual.
        return false;
    }

    /**
     * Assemble values of auto (switch) controls.
     * @param primary main control
     * @param auto auto (switch) control
     * @return true when the auto control is on for the primary control.
     */
    private boolean isAutoActive(final UnitControl primary, final UnitControl auto) {
        // Works from cached values. bindControl and restoreDefaults fetch the auto control before
        // calling it; applyControlValue does not.
        if (primary == null || auto == null) {
            return false;
        }
        // The shared exposure mode value is judged per primary control, so one value can mean auto
        // for exposure time but manual for iris. Any other auto control counts as on when it is
        // non-zero.
        if (AUTO_EXPOSURE_MODE == auto.getControl()) {
            return isAutoValue(auto.getCurrentValue(), primary.getControl());
        }
        return auto.getCurrentValue() != 0L;
    }

    /**
     * Assemble panning control availability.
     * @return true for enablement
     */
    private boolean isPanTiltEnabled() {
        // For MJPEG, disable panning/tilting control for a zero zoom value.

        CameraController cc = CameraController.getInstance();
        // Returns false without pan/tilt support. On the special MJPEG camera, pan/tilt is allowed
        // only while the zoom value is non-zero; on other cameras it is always allowed.
        if (! cc.hasPanTilt()) {
            return false;
        }
        return cc.isSpecialMjpegCamera() ? 0L != cc.getZoomValue() : true;
    }

    /**
     * Bind and initialize UI.
     * @param view binding view.
     * @param streamer UVC streamer controller.
     * @param bindInit fetch the power line frequency before binding it.
     * @throws UsbException
     */
    public void bindAll(final View view, final UvcStreamer streamer,
                        final boolean bindInit) throws UsbException {
        // Dispatch depends on which ids the row has, checked in this order, so a row with a seek
        // bar never reaches the check-box branch. bindInit affects only the power line frequency
        // binder.
        for (ControlSpec spec : getControls()) {
            if (spec.seekBarId != 0) {
                // simple control
                bindControl(view,
                        findControl(streamer, spec.primary),
                        findControl(streamer, spec.autoControl),
                        spec);
            } else if (spec.checkBoxId != 0) {
                // simple on/off checkbox control
                bindCheckBoxControl(view, findControl(streamer, spec.primary), spec);
            } else if (POWER_LINE_FREQUENCY == spec.primary) {
                // Radio group control for power line frequency
                bindPowerLineFrequency(view,
                        streamer.getProcessingUnit().findControl(spec.primary),
                        bindInit);
            } else if (CameraTerminalControl.PAN_TILT_ABSOLUTE == spec.primary) {
                // 2-in-1 seek bar
                bindPanTiltSliders(view, findControl(streamer, spec.primary), spec);
                // For MJPEG, disable panning/tilting control for a zero zoom value.
                CameraController cc = CameraController.getInstance();
                // Runs after each pan/tilt row is bound, overriding the enabled state the binder
                // has just set.
                if (cc.isSpecialMjpegCamera() && ! isPanTiltEnabled()) {
                    SeekBar panSlider = (SeekBar)view.findViewById(id("seekBar_pan"));
                    SeekBar tiltSlider = (SeekBar)view.findViewById(id("seekBar_tilt"));
                    panSlider.setEnabled(false);
                    tiltSlider.setEnabled(false);
                }
            }
        }
    }

    /**
     * Apply current values to both sides.
     * @param autoControl may be null
     */
    public void applyControlValue(final UvcStreamer streamer,
                                  final ControlSelector primaryControl, final long primaryValue,
                                  final ControlSelector autoControl, final long autoValue) throws UsbException {
        // Used by the constructor for stored values. A missing or unsettable control is skipped
        // without error, and the auto control is written before the primary value.
        final UnitControl primary = findControl(streamer, primaryControl);
        // autoControl may be null; findControl then searches for a null selector.
        final UnitControl auto = findControl(streamer, autoControl);
        // Update auto state.
        if (auto != null && auto.isSettable()) {
            if (AUTO_EXPOSURE_MODE == auto.getControl()) {
                // The exposure mode control gets the raw value, because it carries one of the FLAG
                // codes rather than a boolean.
                auto.writeValue(autoValue);
            } else {
                // Any positive value becomes 1 and anything else 0, so an absent stored auto value
                // (UNSET_VALUE) writes 0.
                auto.writeValue(autoValue > 0L ? 1L : 0L);
            }
        }
        // Do not write on auto-enabled control.
        if (primary != null && primary.isSettable() && ((! primary.isMaxCapable()) || ! isAutoActive(primary, auto))) {
            // Reaching here needs a settable primary that either lacks max capability or whose
            // auto switch is not on by its cached value. An in-range value is written as one long.
            long max = primary.getMaximum();
            long min = primary.getMinimum();
            // Range check
            if (max >= primaryValue && min <= primaryValue) {
                primary.writeValue(primaryValue);
                return;
            }
            // Special handling of 2-in-1 values.
            if (CameraTerminalControl.PAN_TILT_ABSOLUTE == primaryControl) {
                // The pan (lower) half and the tilt (upper) half must both be in range,
                // otherwise nothing is written.
                long maxPan = decodeDigits(max, true);
                // A packed value can fail the whole-long test while both halves are in range,
                // because the low half is zero-extended. With max packPair(10, 0) = 10 and min
                // packPair(-10, -10), the value packPair(-5, 0) is 4294967291 as a long, yet its
                // pan of -5 and tilt of 0 pass here.
                long minPan = decodeDigits(min, true);
                long currentPan = decodeDigits(primaryValue, true);
                long maxTilt = decodeDigits(max, false);
                long minTilt = decodeDigits(min, false);
                long currentTilt = decodeDigits(primaryValue, false);
                if (maxPan >= currentPan && minPan <= currentPan
                        && maxTilt >= currentTilt && minTilt <= currentTilt) {
                    // Range OK.
                    primary.writeValue(primaryValue);
                }
            }
        }
    }

    /**
     * Simple control binding.
     * @param view view binding
     * @param control mapped control.
     * @throws UsbException
     */
    protected void bindControl(final View view,
                               final UnitControl control, final UnitControl auto,
                               final ControlSpec spec) throws UsbException {
        // Binds a slider row, with its optional auto check box, to one of four states: auto
        // (slider disabled at zero, label "(Auto)"), read-only, invalid, or live with a
        // SliderListener. In the auto state the label is disabled only when there is no auto
        // control, so a label beside a usable auto box stays enabled. The check-box part runs
        // whenever the control exists. Its click listener rebinds the whole row to refresh these
        // states.
        TextView labelView = (TextView) view.findViewById(spec.labelId);
        final String labelTitle = view.getContext().getString(spec.labelTextId);
        CheckBox checkBox = spec.checkBoxId == 0 ? null : (CheckBox) view.findViewById(spec.checkBoxId);
        SeekBar seekBar = (SeekBar) view.findViewById(spec.seekBarId);
        if (control == null) {
            seekBar.setVisibility(View.GONE);
            seekBar.setProgress(0);
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
            labelView.setVisibility(View.GONE);
            // Hide the backlight radio group as well.
            if (BACKLIGHT_COMPENSATION == spec.primary) {
                View radioGroup = view.findViewById(id("radioGroup_backlight"));
                radioGroup.setVisibility(View.GONE);
            }
            return;
        }

        // The slider range is the span of the control, so progress 0 is the minimum; a minimum of
        // -64 and a maximum of 64 give a maximum progress of 128.
        seekBar.setMax((int) (control.getMaximum() - control.getMinimum()));
        seekBar.setVisibility(View.VISIBLE);
        labelView.setVisibility(View.VISIBLE);

        boolean isAutoOn = false;
        if (null != auto) {
            // With no auto control, a default-capable control is treated as automatic below and
            // shown as "(Auto)".
            auto.fetchCurrentValue();
            isAutoOn = isAutoActive(control, auto);
        }
        if ((null == auto && control.isDefaultCapable()) || isAutoOn) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            if (null == auto) {
                labelView.setEnabled(false);
            }
            labelView.setText(String.format("%s (Auto)", labelTitle));
        } else if (! control.isSettable()) {
            seekBar.setEnabled(false);
            if (control.isGettable()) {
                seekBar.setProgress(progressOf(control));
                labelView.setEnabled(false);
                labelView.setText(String.format("%s (RO)", labelTitle));
            } else {
                // Invalid unavailable
                seekBar.setProgress(0);
                labelView.setEnabled(false);
                labelView.setText(String.format("%s (Inv)", labelTitle));
            }
        } else if (! control.isGettable()) {
            // No effect returned.
            seekBar.setProgress(0);
            labelView.setEnabled(false);
            labelView.setText(String.format("%s (Inv)", labelTitle));
        } else {
            // Backlight compensation with a two-value range uses radio buttons instead of the seek bar.
            if (BACKLIGHT_COMPENSATION == control.getControl()) {
                RadioGroup radioGroup = (RadioGroup) view.findViewById(id("radioGroup_backlight"));
                // A span of exactly one, for example 0 to 1, swaps the slider for the
                // enable/disable radio buttons. The disable button is checked when the cached
                // value equals the minimum.
                if ((control.getMaximum() - control.getMinimum()) == 1) {
                    seekBar.setVisibility(View.GONE);
                    radioGroup.setVisibility(View.VISIBLE);
                    RadioButton radioButton = control.getCurrentValue() == control.getMinimum()
                            ? (RadioButton) radioGroup.findViewById(id("radio_backlight_disable"))
                            : (RadioButton) radioGroup.findViewById(id("radio_backlight_enable"));
                    radioButton.setChecked(true);
                    // The listener receives the disable button's id so it can tell which of the
                    // two buttons was picked.
                    radioGroup.setOnCheckedChangeListener(new BacklightGroupListener(control, labelView, labelTitle,
                            id("radio_backlight_disable")));
                } else {
                    seekBar.setVisibility(View.VISIBLE);
                    radioGroup.setVisibility(View.GONE);
                }
            }
            seekBar.setEnabled(true);
            // Progress and label text are taken from the value fetched here, not from an earlier
            // cache.
            control.fetchCurrentValue();
            seekBar.setProgress(progressOf(control));
            labelView.setText(String.format(Locale.JAPAN, "%s (%d)", labelTitle, control.getCurrentValue()));
            seekBar.setOnSeekBarChangeListener(new SliderListener(control, labelView, labelTitle));
        }

        if (checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
            // When the auto control is absent or cannot be both read and written, the box is shown
            // disabled. Its checked state then reflects a non-zero cached auto value if the auto
            // control exists, and is otherwise left as it was.
            if (auto == null || ! auto.isSettable() || ! auto.isGettable()) {
                checkBox.setEnabled(false);
                if (auto != null) {
                    checkBox.setChecked(auto.getCurrentValue() != 0L);
                }
                return;
            }
            checkBox.setEnabled(true);
            if (AUTO_EXPOSURE_MODE == auto.getControl()) {
                // For the shared exposure mode control, the box shows whether this row's own flag
                // is on: a value of 8 checks the exposure-time box but not the iris box.
                checkBox.setChecked(isAutoValue(auto.getCurrentValue(), control.getControl()));
            } else {
                checkBox.setChecked(auto.getCurrentValue() != 0L);
            }
            checkBox.setOnClickListener(v -> {
                try {
                    boolean val = checkBox.isChecked();
                    if (AUTO_EXPOSURE_MODE == auto.getControl()) {
                        // Auto exposure mode combines the exposure time and iris flags.
                        long value = auto.getCurrentValue();
                        // Both flags are decoded from the cached value and only this row's flag is
                        // replaced, so the other control's auto state is kept. Unchecking the
                        // exposure box while the value is 2 leaves iris auto on and writes
                        // packFlags(false, true) = 4.
                        boolean exposureAuto = isAutoValue(value, EXPOSURE_TIME_ABSOLUTE);
                        boolean irisAuto = isAutoValue(value, IRIS_ABSOLUTE);
                        // Overwrite.
                        if (EXPOSURE_TIME_ABSOLUTE == control.getControl()) {
                            exposureAuto = val;
                        } else {
                            irisAuto = val;
                        }
                        value = packFlags(exposureAuto, irisAuto);
                        auto.writeValue(value);
                    } else {
                        auto.writeValue(val ? 1L : 0L);
                    }
                    // Rebinding updates the slider, label and box to match the new auto state.
                    bindControl(view, control, auto, spec);
                } catch (UsbException e) {
                    errorReporter.onError(e);
                }
            });
        }
    }

    public long getCurrentValue(UvcStreamer controller,
                                              ControlSelector control) throws UsbException {
        // Returns UNSET_VALUE when neither unit has the selector or the control cannot be read;
        // otherwise returns the value just fetched.
        UnitControl wrapped = findControl(controller, control);
        if (wrapped != null) {
            wrapped.fetchCurrentValue();
        }
        return wrapped == null || !wrapped.isGettable() ? CameraControlDialog.UNSET_VALUE : wrapped.getCurrentValue();
    }

    /**
     * Write default values back to all settable controls.
     */
    public void restoreDefaults(UvcStreamer controller) throws UsbException {
        // Rows are handled in table order, so pan/tilt, which is listed twice, is restored twice.
        for (final ControlSpec spec : getControls()) {
            final UnitControl main = findControl(controller, spec.primary);
            final UnitControl auto = findControl(controller, spec.autoControl);
            if (main != null) {
                if (auto != null) {
                    auto.fetchCurrentValue();
                }
                // The primary default is written before the auto default, so the auto test uses
                // the state fetched above rather than the restored one. A max-capable primary is
                // skipped while its auto control is on.
                if (main.isSettable() && (!main.isMaxCapable() || !isAutoActive(main, auto))) {
                    main.writeValue(main.getDefaultValue());
                }
            }
            if (auto != null && auto.isSettable()) {
                auto.writeValue(auto.getDefaultValue());
            }
        }
    }

    /**
     * Stores the error callback. When a ValueStore is given, it pushes each table row's stored
     * primary and auto values through applyControlValue; with a null store nothing is written.
     */
    public CameraControlDialog(final CameraCallbacks caller, final UvcStreamer controller,
                               final ValueStore initialValues) {
        super();
        this.errorReporter = caller;
        if (initialValues != null) {
            try {
                for (ControlSpec spec : getControls()) {
                    long value = initialValues.getValueOrDefault(spec.primary);
                    long autoValue = initialValues.getValueOrDefault(spec.autoControl);
                    // Absent entries come back from ValueStore as exactly this threshold, so the
                    // strict comparison skips them. Pan/tilt needs its own threshold because a
                    // negative tilt half makes a large negative long: packPair(0, -1) is
                    // -4294967296, which a test against UNSET_VALUE would reject.
                    long invalid = spec.primary == PAN_TILT_ABSOLUTE
                            ? CameraControlDialog.packPair(ARC_MIN, ARC_MIN) : UNSET_VALUE;
                    if (value > invalid) {
                        applyControlValue(controller,
                                spec.primary, value,
                                spec.autoControl, autoValue);
                    }
                }
            } catch (UsbException e) {
                // Fall back to the defaults when a stored value cannot be applied.
                try {
                    // The first UsbException ends the loop, so later rows are not applied. Any
                    // exception thrown while restoring is discarded.
                    restoreDefaults(controller);
                } catch (Exception ignored) {
                    // skip
                }
            }
        }
    }

    /**
     * One table row: the primary selector, the auto selector (null when there is none), and the
     * layout and string resource ids, where 0 marks a widget the row does not have.
     */
    protected final static class ControlSpec {
        ControlSelector primary;
        ControlSelector autoControl;
        int seekBarId;
        int labelId;
        int labelTextId;
        int checkBoxId;
        /**
         * Arguments come in the order label id, label string, seek bar, check box, which differs
         * from the field order.
         */
        ControlSpec(final ControlSelector primaryControl, final ControlSelector autoControl,
                    final int labelId, final int labelString,
                    final int seekBarId, final int checkBoxId) {
            super();
            this.primary = primaryControl;
            this.autoControl = autoControl;
            this.seekBarId = seekBarId;
            this.labelId = labelId;
            this.labelTextId = labelString;
            this.checkBoxId = checkBoxId;
        }
    }

    /**
     * Writes user slider moves to one control, snapping the progress to the control's step, and
     * keeps the label text in line with the written value.
     */
    private class SliderListener implements SeekBar.OnSeekBarChangeListener {
        private final UnitControl control;
        private final TextView label;
        private final String labelText;

        SliderListener(UnitControl control, TextView label, String labelText) {
            this.control = control;
            this.label = label;
            this.labelText = labelText;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress below calls back into this method with fromUser false, and this guard
            // keeps that call from writing again.
            if (fromUser) {
                long newValue = alignControlValue(control, progress);
                // An aligned value equal to the cached current value is not written, which avoids
                // repeat writes while the thumb moves within one step.
                if (newValue == control.getCurrentValue()) {
                    return;
                }
                try {
                    control.writeValue(newValue);
                } catch (UsbException e) {
                    errorReporter.onError(e);
                    return;
                } catch (IllegalStateException e) {
                    errorReporter.onError(e);
                    return;
                }
                seekBar.setProgress(progressOf(control));
                label.setText(String.format(Locale.JAPAN, "%s (%d)", labelText, control.getCurrentValue()));

                ControlSelector originalControl = control.getControl();
                CameraController cc = CameraController.getInstance();
                // Only MJPEG camera must reflect zoomed value for panning and tilting control.
                if (cc.isSpecialMjpegCamera()
                        && originalControl == CameraTerminalControl.ZOOM_ABSOLUTE) {
                    // The pan and tilt sliders are looked up under this slider's parent view. If
                    // either is not found there, their enabled state is left unchanged.
                    View parent = (View) seekBar.getParent();
                    if (parent != null) {
                        SeekBar pan = (SeekBar) parent.findViewById(id("seekBar_pan"));
                        SeekBar tilt = (SeekBar) parent.findViewById(id("seekBar_tilt"));
                        if (pan != null && tilt != null) {
                            boolean enbl = isPanTiltEnabled();
                            pan.setEnabled(enbl);
                            tilt.setEnabled(enbl);
                        }
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Writes the backlight control's minimum when the disable button is picked and its maximum for
     * the other button. It is installed only when the control's span is exactly one.
     */
    private class BacklightGroupListener implements RadioGroup.OnCheckedChangeListener {
        private final UnitControl control;
        private final TextView label;
        private final String labelText;
        private final int checkedId;

        BacklightGroupListener(UnitControl control, TextView label, String labelText, int checkedId) {
            this.control = control;
            this.label = label;
            this.labelText = labelText;
            this.checkedId = checkedId;
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            RadioButton radioButton = (RadioButton) radioGroup.findViewById(id);
            // checkedId holds the disable button's id, not the currently checked one, so comparing
            // against it gives the requested state.
            boolean disabled = radioButton.getId() == checkedId;
            // Nothing is written when the cached value already matches the request, such as
            // picking disable while the value is the minimum.
            if (disabled && control.getCurrentValue() == control.getMinimum()
                    || !disabled && control.getCurrentValue() == control.getMaximum()) {
                return;
            }
            long newValue = control.getMinimum();
            if (!disabled) {
                newValue = control.getMaximum();
            }
            try {
                control.writeValue(newValue);
            } catch (UsbException e) {
                errorReporter.onError(e);
                return;
            }

            label.setText(String.format(Locale.JAPAN, "%s (%d)", labelText, control.getCurrentValue()));
        }
    }

    /**
     * Writes one axis of the packed pan/tilt control from its slider and carries the other axis
     * over from the cached value. isPan picks the low (pan) or high (tilt) half.
     */
    private class PanTiltSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final UnitControl control;
        private final TextView label;
        private final String labelText;
        private final boolean isPan;

        PanTiltSeekListener(final UnitControl control,
                            TextView label, final String labelText,
                            boolean isPan) {
            this.control = control;
            this.label = label;
            this.labelText = labelText;
            this.isPan = isPan;
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser) {
                long value = control.getCurrentValue();
                long panValue = decodeDigits(value, true);
                long tiltValue = decodeDigits(value, false);
                // Step and minimum come from this axis's half of the packed step and minimum
                // before the progress is snapped. With minimum -10, step 5 and progress 12, the
                // result is 12/5*5 - 10 = 0.
                long inc = decodeDigits(control.getStepValue(), isPan);
                long min = decodeDigits(control.getMinimum(), isPan);
                long newVal = alignToStep(inc, min, progress);
                if (newVal == (isPan ? panValue : tiltValue)) {
                    return;
                }
                try {
                    // Only this slider's half is replaced; the other half keeps its current value.
                    // pan is the lower half and tilt the upper half.
                    long pan = isPan ? newVal : panValue;
                    long tilt = isPan ? tiltValue : newVal;
                    // Casting back to int loses nothing, because every half came from
                    // decodeDigits.
                    long packed = packPair((int)pan, (int)tilt);
                    control.writeValue(packed);
                } catch (UsbException e) {
                    errorReporter.onError(e);
                    return;
                }
                // Unlike SliderListener, the thumb and label use the computed value instead of
                // re-reading the control.
                seekBar.setProgress(toProgress(newVal, min));
                label.setText(String.format(Locale.JAPAN, "%s (%d)", labelText, newVal));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Initial value preferences.
     */
    public static class ValueStore {
        /**
         * Holds one value per selector; putValue overwrites any earlier value for the same
         * selector.
         */
        Map<ControlSelector, Long> values = new HashMap<>();

        /**
         * An absent selector yields a sentinel: the packed pan/tilt sentinel for
         * PAN_TILT_ABSOLUTE, and UNSET_VALUE for anything else, including the null selector of
         * rows without an auto control.
         */
        private long getValueOrDefault(final ControlSelector selector) {
            Long o = values.get(selector);
            return o == null ? (selector == PAN_TILT_ABSOLUTE
                    ? packPair(CameraControlDialog.ARC_MIN, CameraControlDialog.ARC_MIN)
                    : CameraControlDialog.UNSET_VALUE) : o;
        }

        public void putValue(final ControlSelector selector, final long value) {
            values.put(selector, value);
        }
    }
}
