/*
 * Checks ProgressDialogFragment's delayed showing: after show, the dialog appears once its delay
 * has passed, and hide dismisses it and removes the fragment. Hiding before the delay ends means
 * the dialog is never created.
 */
package telvezo.app.usbcamera.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import telvezo.app.usbcamera.RD;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());
  private final FragmentManager manager =
      Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
  private final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance("Saving files");

  @Test
  public void showsMessageAfterDelayAndHides() {
    fragment.show(manager, "progress");
    // Within 100 ms of show the delay has passed and the dialog is up with its message.
    main.idleFor(Duration.ofMillis(100));
    Dialog dialog = fragment.getDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Saving files", ((TextView) dialog.findViewById(RD.id("progress_message"))).getText().toString());

    fragment.hide();
    // After hide, 200 ms is enough for the dismissal and the fragment's removal to run.
    main.idleFor(Duration.ofMillis(200));
    assertFalse(dialog.isShowing());
    assertNull(manager.findFragmentByTag("progress"));
  }

  @Test
  public void hiddenBeforeDelayIsNeverShown() {
    fragment.show(manager, "progress");
    // Called at once, before the delay, so no dialog is ever built.
    fragment.hide();
    // Waits past the delay to prove the pending show was cancelled, not just postponed.
    main.idleFor(Duration.ofMillis(300));
    assertNull(fragment.getDialog());
    assertNull(manager.findFragmentByTag("progress"));
  }
}
