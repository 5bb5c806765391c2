/*
 * Callbacks that AlertDialogFragment forwards to its host: button clicks, cancellation, dialog
 * start, and the inflation and readiness of a custom content view, each carrying the dialog's tag
 * or layout id.
 */
package telvezo.app.usbcamera.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public interface DialogListener {
    public void onPositiveClick(String tag, Bundle arguments, int which);
    public void onNeutralClick(String tag, Bundle arguments, int which);
    public void onContentViewSet(View contentView, int id);
    public void onContentViewReady(View contentView, int id);
    public void onDialogCancel(String tag, Bundle arguments);
    public void onDialogStart(Dialog dialog, Bundle arguments);
}
