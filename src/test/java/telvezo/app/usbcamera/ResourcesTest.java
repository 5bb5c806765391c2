/*
 * Checks that the packaged resources match what the app's code looks up: views of the expected
 * types in each layout, every R.java id resolving to the name and type it is declared with, menu
 * titles, two menu icons, and the FileProvider URI for a saved file. Layouts are described as data
 * in LAYOUTS and walked by one loop, while R.java names that are not packaged are skipped through
 * NOT_PACKAGED.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  /**
   * Robolectric's application gives the resources, layout inflater and package name for every
   * check.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** Layout name, then pairs of view type and the ids the code looks up (or binds) in it. */
  private static final Object[][] LAYOUTS = {
      {"license", TextView.class, "text_license"},
      {"list", TextView.class, "cell_text", ImageView.class, "cell_image"},
      {"dialog_progress", ProgressBar.class, "progress", TextView.class, "progress_message"},
      {"main"},
      {"camterm",
          TextView.class, "textView_label_zoom textView_label_focus textView_label_brightness textView_label_contrast"
              + " textView_label_saturation textView_label_sharpness textView_label_gamma textView_label_gain"
              + " textView_label_hue textView_label_whitebalancetemparature textView_label_scanningmode"
              + " textView_label_ae textView_label_ae_priority textView_label_iris textView_label_pan"
              + " textView_label_tilt textView_label_roll textView_label_privacy textView_label_backlight"
              + " textView_label_digital_multi textView_label_digital_limit textView_label_powerlinefrequency",
          SeekBar.class, "seekBar_zoom seekBar_focus seekBar_brightness seekBar_contrast seekBar_saturation"
              + " seekBar_sharpness seekBar_gamma seekBar_gain seekBar_hue seekBar_whitebalancetemparature seekBar_ae"
              + " seekBar_iris seekBar_pan seekBar_tilt seekBar_roll seekBar_backlight seekBar_digital_multi"
              + " seekBar_digital_limit",
          CheckBox.class, "checkBox_focus_auto checkBox_hue_auto checkBox_whitebalancetemparature_auto"
              + " checkBox_scanningmode checkBox_ae_auto checkBox_ae_priority checkBox_iris_auto checkBox_privacy",
          RadioGroup.class, "radioGroup_powerlinefrequency radioGroup_backlight",
          RadioButton.class, "radioButton_freq_disabled radioButton_freq_50hz radioButton_freq_60hz"
              + " radio_backlight_disable radio_backlight_enable"},
      {"other", ScrollView.class, "other_scroll", LinearLayout.class, "other",
          TextView.class, "camera_resolution textView_flip textView_about textview_title_uvc_device_conn"
              + " textview_desc_uvc_device_conn",
          RadioGroup.class, "radio_resolution_group radio_payloadtype_group",
          RadioButton.class, "radio_resolution_hd radio_resolution_fhd radio_payload_mjpeg radio_payload_uncompress",
          CheckBox.class, "check_flip_h check_flip_v", EditText.class, "edit_framerate"},
      {"owlift", ScrollView.class, "owlift_scrollview",
          LinearLayout.class, "linearLayout_owlift linearLayout_owliftRangeMin linearLayout_owliftRangeMax",
          RadioGroup.class, "radioGroup_colorType radioGroup_decodeType radioGroup_tempUnit",
          RadioButton.class, "radio_colorType_gray radio_colorType_rainbow radio_colorType_blue_orange"
              + " radio_decodeType_LAGC radio_decodeType_NLAGC radio_tempUnit_celsius radio_tempUnit_fahrenheit"
              + " radio_tempUnit_kelvin",
          CheckBox.class, "checkBox_AGC", SeekBar.class, "seekBar_input_min seekBar_input_max",
          TextView.class, "textView_InputRange textView_min textView_max textView_min_range textView_max_range"
              + " textView_color_table textView_temp_unit textView_temp_indicator textView_temp_indicator_high"
              + " textView_temp_indicator_low textView_temp_indicator_point textView_display_date",
          Switch.class, "switch_temp_indicator_high switch_temp_indicator_low switch_temp_indicator_point"
              + " switch_display_date"},
      {"owlift_marker", LinearLayout.class, "linearLayout_owlift_marker linearLayout_emissivity",
          TextView.class, "textView_emissivity textView_decimal",
          NumberPicker.class, "numberPicker_integer numberPicker_one numberPicker_two"},
      {"rtsp", EditText.class, "edit_rtsp_port edit_rtsp_bitrate", TextView.class, "text_rtsp_port text_rtsp_bitrate",
          CheckBox.class, "check_sound_rtsp"},
      {"donation", TextView.class, "tvDonationTitle tvRequestDonation tv_donation_price",
          Button.class, "btnDonateLite btnDonateBasic btnDonatePremium"},
      {"donation_complete", TextView.class, "tv_thankyou_title tvAppreciateDonation"},
  };

  /** Resources in R.java that the app does not use, so res/ does not define them. */
  private static final List<String> NOT_PACKAGED = Arrays.asList("layout/dirselect",
      "layout/fragment_owlift_settings", "layout/livemode", "layout/login", "layout/newdir", "layout/record",
      "layout/volume", "xml/deviceplugin");

  /**
   * A layout entry with only a name, such as "main", is only inflated, which still fails if the
   * layout is missing or cannot be inflated.
   */
  @Test
  public void layoutsHoldEveryLookedUpViewWithItsType() {
    for (Object[] layout : LAYOUTS) {
      // Inflating with a null parent is enough here, since only the view tree is searched.
      View root = LayoutInflater.from(app).inflate(RD.layout((String) layout[0]), null);
      // Walks the entry in pairs after the name: for {"list", TextView.class, "cell_text",
      // ImageView.class, "cell_image"}, i = 1 checks cell_text as a TextView and i = 3 checks
      // cell_image as an ImageView.
      for (int i = 1; i < layout.length; i += 2) {
        // Each pair's id string holds one or more ids separated by single spaces.
        for (String name : ((String) layout[i + 1]).split(" ")) {
          View view = root.findViewById(RD.id(name));
          // isInstance returns false for null, so a missing id fails the same way as a view of the
          // wrong type, and the message names the layout and id.
          assertTrue(layout[0] + "/" + name, ((Class<?>) layout[i]).isInstance(view));
        }
      }
      // The equals is on Object, which compares the string contents of the layout name.
      if (layout[0].equals("camterm")) {
        // CameraControlDialog enables pan and tilt through the zoom bar's parent
        View zoomParent = (View) root.findViewById(RD.id("seekBar_zoom")).getParent();
        // assertSame requires that the pan bar found from the zoom bar's parent is the same view
        // as the one found from the root, so pan must sit inside that parent.
        assertSame(root.findViewById(RD.id("seekBar_pan")), zoomParent.findViewById(RD.id("seekBar_pan")));
        assertSame(root.findViewById(RD.id("seekBar_tilt")), zoomParent.findViewById(RD.id("seekBar_tilt")));
      }
    }
  }

  @Test
  public void everyPackagedNameHasRJavasId() throws Exception {
    Resources res = app.getResources();
    // getClasses returns R's public nested classes, such as layout, id and string; their simple
    // names are the resource type names.
    for (Class<?> type : R.class.getClasses()) {
      for (Field field : type.getFields()) {
        String name = type.getSimpleName() + "/" + field.getName();
        // Names are compared as "type/name", the form used in NOT_PACKAGED.
        if (!NOT_PACKAGED.contains(name)) {
          // The fields are static ints, so getInt is given null for the instance.
          int id = field.getInt(null);
          // getResourceEntryName throws Resources.NotFoundException for an id with no resource, so
          // an unpackaged name fails the test.
          assertEquals(name, field.getName(), res.getResourceEntryName(id));
          // Checks the type too, so an id that resolves to an entry of the same name under another
          // type still fails.
          assertEquals(name, type.getSimpleName(), res.getResourceTypeName(id));
        }
      }
    }
  }

  @Test
  public void menuIconsAndProviderWork() {
    // A PopupMenu supplies a real Menu instance to inflate into, without an activity.
    Menu menu = new PopupMenu(app, new View(app)).getMenu();
    new android.view.MenuInflater(app).inflate(RD.menu("menu"), menu);
    for (String name : ("menu_take_picture menu_video menu_othersettings_icon menu_owliftsettings_icon"
        + " menu_settings menu_owliftsettings menu_owlift_marker_settings menu_sethdr menu_conversiongain"
        + " menu_setgimbal menu_setdigitalzoom menu_filelist menu_donation").split(" ")) {
      // findItem returns null for an item missing from the menu, so a missing id fails with an
      // exception and an empty title fails the assertion.
      assertTrue(name, menu.findItem(RD.id(name)).getTitle().length() > 0);
    }
    // TransparentMenu decodes these as bitmaps
    assertNotNull(BitmapFactory.decodeResource(app.getResources(), RD.drawable("ic_menu_video_start")));
    assertNotNull(BitmapFactory.decodeResource(app.getResources(), RD.drawable("ic_menu_stop")));
    // SaveFileListActivity shares saved files through the FileProvider
    File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/usbcamera/a.jpg");
    // The authority is the package name with ".fileprovider" added; the same form is used by
    // SaveFileListActivityTest's open-file check.
    Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", saved);
    // Pins the whole URI: the authority, then the provider path name usbcamera in place of the
    // DCIM/usbcamera folder, then the file name.
    assertEquals("content://telvezo.app.usbcamera.fileprovider/usbcamera/a.jpg", uri.toString());
  }
}
