/*
 * Shows an AlertDialogFragment inside a FragmentActivity that implements DialogListener and checks
 * which callbacks it receives. HostActivity writes each callback with its tag or view id into a
 * list. The test presses the negative button and expects exactly the content-view callback
 * followed by a cancel that carries the tag and the layout id.
 */
package telvezo.app.usbcamera.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telvezo.app.usbcamera.RD;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {
  /** A FragmentActivity that is the dialog's DialogListener and records what it is told. */
  public static class HostActivity extends FragmentActivity implements DialogListener {
    /**
     * Records callbacks in order; onContentViewReady and onDialogStart add nothing, so they never
     * appear in the expected list.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public void onPositiveClick(String tag, Bundle arguments, int which) {
      // The view id comes from the arguments Bundle under VIEW_ID_KEY, the layout set on the
      // builder.
      calls.add("positive " + tag + " " + arguments.getInt(AlertDialogFragment.VIEW_ID_KEY) + " " + which);
    }

    @Override
    public void onNeutralClick(String tag, Bundle arguments, int which) {
      calls.add("neutral " + tag);
    }

    @Override
    public void onContentViewSet(View contentView, int id) {
      calls.add("content " + id);
    }

    @Override
    public void onContentViewReady(View contentView, int id) {
    }

    @Override
    public void onDialogCancel(String tag, Bundle arguments) {
      calls.add("cancel " + tag + " " + arguments.getInt(AlertDialogFragment.VIEW_ID_KEY));
    }

    @Override
    public void onDialogStart(Dialog dialog, Bundle arguments) {
    }
  }

  /**
   * Created and set up per test instance, so each test starts with an empty calls list.
   */
  private final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
  private final int layout = RD.layout("donation");

  private AlertDialog show() {
    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
    builder.setViewId(layout);
    builder.setTitleId(RD.string("donation_title"));
    builder.setPositiveButtonId(RD.string("save"));
    AlertDialogFragment fragment = builder.build();
    // The tag "donate" is what the callbacks report.
    fragment.show(activity.getSupportFragmentManager(), "donate");
    // Idling lets the fragment transaction commit, so the dialog exists before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) fragment.getDialog();
  }

  @Test
  public void negativeButtonReportsCancel() {
    AlertDialog dialog = show();

    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Idled so the fragment delivers the cancel callback before the list is checked.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the content and cancel entries, in that order: no positive or neutral click is
    // reported.
    assertEquals(List.of("content " + layout, "cancel donate " + layout), activity.calls);
  }
}
