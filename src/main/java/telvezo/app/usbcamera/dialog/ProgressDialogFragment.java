package telvezo.app.usbcamera.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.O;
import androidx.appcompat.app.c;
import androidx.fragment.app.FragmentManager;

import telvezo.app.usbcamera.RD;

public class ProgressDialogFragment extends androidx.fragment.app.e {
    private static final int SHOW_DELAY_MILLIS = 100;
    private static final int POST_DELAY_MILLIS = 100;
    private long startTime, stopTime;
    private ProgressBar progressBar;
    private String message;
    private boolean shown;

    private ProgressDialogFragment() {}

    private void scheduleDismiss() {
        new Handler().postDelayed(this::I2, POST_DELAY_MILLIS);
    }

    /**
     * 最低表示時間用処理
     */
    private void dismissAfterMinimumTime() {
        if (stopTime >= startTime + POST_DELAY_MILLIS * 2) {
            I2();
        } else {
            new Handler().postDelayed(this::I2, POST_DELAY_MILLIS);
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
        instance.d2(arguments);

        return instance;
    }

    private void showNow(FragmentManager manager, String tag) {
        shown = true;
        super.Z2(manager, tag);
    }

    @SuppressLint("InflateParams")
    @O
    @Override
    public Dialog P2(Bundle savedInstanceState) {
        Bundle arguments = s();
        if (arguments != null) {
            message = s().getString("message");
        }

        Activity activity = o();
        c.a builder = new c.a(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(RD.layout("dialog_progress"), null);
        builder.M(contentView);

        return builder.a();
    }

    @Override
    public void Z2(@O FragmentManager manager, String tag) {
        startTime = System.currentTimeMillis();
        shown = false;
        stopTime = Long.MAX_VALUE;
        new Handler().postDelayed(() -> {
            if (stopTime > System.currentTimeMillis()) {
                showNow(manager, tag);
            }
        }, SHOW_DELAY_MILLIS);
    }

    public void hide() {
        stopTime = System.currentTimeMillis();
        if (!shown) {
            return;
        }

        if (progressBar != null) {
            dismissAfterMinimumTime();
        } else {
            scheduleDismiss();
        }
    }

    @Override
    public void i1() {
        super.i1();
        if (L2() == null) return;
        progressBar = L2().findViewById(RD.id("progress"));
        TextView progressMessage = L2().findViewById(RD.id("progress_message"));
        progressMessage.setText(message);
    }
}
