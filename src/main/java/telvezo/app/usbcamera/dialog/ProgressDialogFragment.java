/*
 * A progress dialog that only appears if the work is still running about 100 ms after show, so
 * short tasks never flash a dialog. show records a start time and posts a delayed check. hide
 * records the stop time, which cancels a pending show, or, once shown, dismisses with a short
 * delay so the dialog stays up a minimum time. onStart finds the progress bar and message views; a
 * non-null progressBar tells hide that the dialog actually started.
 */
package telvezo.app.usbcamera.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import telvezo.app.usbcamera.RD;

public class ProgressDialogFragment extends androidx.fragment.app.DialogFragment {
    private static final int SHOW_DELAY_MILLIS = 100;
    private static final int POST_DELAY_MILLIS = 100;
    /**
     * stopTime stays Long.MAX_VALUE until hide runs, which is how the delayed show check knows
     * hide has not been called.
     */
    private long startTime, stopTime;
    private ProgressBar progressBar;
    private String message;
    /**
     * True only after the delayed show really added the fragment.
     */
    private boolean shown;

    public ProgressDialogFragment() {}

    /**
     * Always dismisses 100 ms later, without checking elapsed time.
     */
    private void scheduleDismiss() {
        new Handler().postDelayed(this::dismissAllowingStateLoss, POST_DELAY_MILLIS);
    }

    /**
     * 最低表示時間用処理
     */
    private void dismissAfterMinimumTime() {
        // The dialog appears about 100 ms after startTime, so this demands about 200 ms from
        // start. For example, start=1000 and stop=1150 gives a dismissal 100 ms later, while
        // stop=1250 dismisses at once.
        if (stopTime >= startTime + POST_DELAY_MILLIS * 2) {
            dismissAllowingStateLoss();
        } else {
            new Handler().postDelayed(this::dismissAllowingStateLoss, POST_DELAY_MILLIS);
        }
    }

    /**
     * インスタンス生成
     * @param message 表示するメッセージ
     * @return インスタンス
     */
    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment instance = new ProgressDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        instance.setArguments(arguments);

        return instance;
    }

    /**
     * Calls super.show, because this class's own show only schedules the display.
     */
    private void showAfterDelay(FragmentManager manager, String tag) {
        shown = true;
        super.show(manager, tag);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The message is cached here and applied to the view in onStart.
            message = getArguments().getString("message");
        }

        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Assumes the fragment is attached; a null activity would throw here.
        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(RD.layout("dialog_progress"), null);
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Every show resets the timing state, so an instance can be reused after hide.
        startTime = System.currentTimeMillis();
        shown = false;
        stopTime = Long.MAX_VALUE;
        // new Handler() binds to the calling thread's Looper, so show must run on a Looper thread
        // such as the main thread. If hide ran within the 100 ms, stopTime is in the past and the
        // display is skipped.
        new Handler().postDelayed(() -> {
            if (stopTime > System.currentTimeMillis()) {
                showAfterDelay(manager, tag);
            }
        }, SHOW_DELAY_MILLIS);
    }

    /**
     * Before the dialog is shown, recording stopTime is enough to cancel it.
     */
    public void hide() {
        stopTime = System.currentTimeMillis();
        if (!shown) {
            return;
        }

        // progressBar is set only in onStart, so a null here means the dialog has not started yet
        // and the plain delayed dismiss is used.
        if (progressBar != null) {
            dismissAfterMinimumTime();
        } else {
            scheduleDismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) return;
        // Looked up from the dialog's window, because onCreateDialog inflates the layout into the
        // dialog rather than a fragment view.
        progressBar = getDialog().findViewById(RD.id("progress"));
        TextView progressMessage = getDialog().findViewById(RD.id("progress_message"));
        progressMessage.setText(message);
    }
}
