/*
 * Builds a configurable AlertDialog whose button clicks and lifecycle events are forwarded to a
 * DialogListener. The Builder packs title, custom layout id, button visibility and button-label
 * string ids into the fragment's arguments Bundle, and nests a second "params" Bundle that is
 * handed back to most callbacks. onCreateDialog reads the arguments back, picks the host activity
 * as listener when it implements DialogListener (a no-op listener otherwise), and wires the
 * buttons. The listener is assigned only in onCreateDialog, so the later callbacks onStart,
 * onViewCreated, onCancel and notifyResult depend on it having run first.
 */
package telvezo.app.usbcamera.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

public class AlertDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Key of the nested Bundle passed to onPositiveClick, onNeutralClick and onDialogCancel; the
     * shown code only ever puts VIEW_ID into it.
     */
    private static final String PARAMS_KEY = "params";

    public static final String VIEW_ID_KEY = "view_id";
    public static final String TITLE_KEY = "title";
    public static final String TITLE_STRING_KEY = "titlestr";
    public static final String POSITIVE_BUTTON_KEY = "positiveButton";
    public static final String NEGATIVE_BUTTON_KEY = "negativeButton";
    public static final String NEUTRAL_BUTTON_KEY = "neutralButton";
    public static final String MESSAGE_KEY = "message";

    public static final String POSITIVE_BUTTON_ID_KEY = "positiveButtonId";
    public static final String NEGATIVE_BUTTON_ID_KEY = "negativeButtonId";
    public static final String NEUTRAL_BUTTON_ID_KEY = "neutralButtonId";

    /**
     * Separate from the fragment manager's tag. Callbacks receive getTag(), while this field is
     * only read and written through getDialogTag and setDialogTag.
     */
    private String tag = null;
    /**
     * 0 means no custom layout. It is filled in onCreateDialog and read in onViewCreated.
     */
    private int viewId = 0;
    private DialogListener listener;

    /**
     * Defaults give OK and Cancel buttons and no neutral button. A zero id means "not set", and
     * such fields are left out of the arguments.
     */
    public static class Builder {
        private int viewId = 0;
        /**
         * Created lazily in build and kept afterwards, so dialogs built from the same Builder
         * share one params Bundle.
         */
        private Bundle arguments = null;
        private int titleId = 0;
        private String titleText = null;
        private boolean positiveEnabled = true;
        private boolean negativeEnabled = true;
        private boolean neutralEnabled = false;
        private int positiveButtonId = 0;
        private int negativeButtonId = 0;
        private int neutralButtonId = 0;


        /**
         * The view id is written to both the outer arguments, where onCreateDialog inflates it,
         * and the params Bundle, so click and cancel callbacks can tell which layout was shown.
         */
        public AlertDialogFragment build() {
            AlertDialogFragment instance = new AlertDialogFragment();

            Bundle arguments = new Bundle();

            if (this.arguments == null) {
                this.arguments = new Bundle();
            }

            if (viewId != 0) {
                arguments.putInt(VIEW_ID_KEY, viewId);
                this.arguments.putInt(VIEW_ID_KEY, viewId);
            }
            // A nonzero title resource id wins; the text title is stored only when no id was set.
            if (titleId != 0) {
                arguments.putInt(TITLE_KEY, titleId);
            } else if (titleText != null) {
                arguments.putString(TITLE_STRING_KEY, titleText);
            }

            if (positiveButtonId != 0) {
                arguments.putInt(POSITIVE_BUTTON_ID_KEY, positiveButtonId);
            }
            if (negativeButtonId != 0) {
                arguments.putInt(NEGATIVE_BUTTON_ID_KEY, negativeButtonId);
            }
            if (neutralButtonId != 0) {
                arguments.putInt(NEUTRAL_BUTTON_ID_KEY, neutralButtonId);
            }

            // Always written, so getBoolean in onCreateDialog reads the chosen values rather than
            // its false default.
            arguments.putBoolean(POSITIVE_BUTTON_KEY, positiveEnabled);
            arguments.putBoolean(NEGATIVE_BUTTON_KEY, negativeEnabled);
            arguments.putBoolean(NEUTRAL_BUTTON_KEY, neutralEnabled);

            arguments.putBundle(PARAMS_KEY, this.arguments);
            instance.setArguments(arguments);

            return instance;
        }

        public void setNegativeEnabled(boolean negativeEnabled) {
            this.negativeEnabled = negativeEnabled;
        }

        public void setNegativeButtonId(int negativeButtonId) {
            this.negativeButtonId = negativeButtonId;
        }

        public void setNeutralEnabled(boolean neutralEnabled) {
            this.neutralEnabled = neutralEnabled;
        }

        public void setNeutralButtonId(int neutralButtonId) {
            this.neutralButtonId = neutralButtonId;
        }

        public void setPositiveEnabled(boolean positiveEnabled) {
            this.positiveEnabled = positiveEnabled;
        }

        public void setPositiveButtonId(int positiveButtonId) {
            this.positiveButtonId = positiveButtonId;
        }

        public void setTitleId(int titleId) {
            this.titleId = titleId;
        }

        public void setTitleText(String titleText) {
            this.titleText = titleText;
        }

        public void setViewId(int viewId) {
            this.viewId = viewId;
        }
    }

    /**
     * ボタンのテキストを取得
     * @param key ボタン定義のためのキー
     * @return ボタンのテキスト
     */
    private String getButtonLabel(String key) {
        // Resolves the stored string resource id; returns null when arguments are missing, the key
        // is absent, or the string is empty, so callers can substitute a default label.
        String ret = null;

        Bundle arguments = getArguments();

        if (arguments == null) return ret;

        if (arguments.containsKey(key)) {
            ret = getString(arguments.getInt(key));
            if (ret.isEmpty()) ret = null;
        }

        return ret;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Chosen on every dialog creation, including re-creation after a configuration change, so
        // the current host activity is used.
        if (getActivity() instanceof DialogListener) {
            listener = (DialogListener) getActivity();
        } else {
            // Lets every callback be invoked unconditionally when the host does not implement
            // DialogListener.
            listener = new DialogListener() {
                @Override
                public void onPositiveClick(String tag, Bundle arguments, int which) {
                }

                @Override
                public void onNeutralClick(String tag, Bundle arguments, int which) {
                }

                @Override
                public void onContentViewSet(View contentView, int id) {
                }

                @Override
                public void onContentViewReady(View contentView, int id) {

                }

                @Override
                public void onDialogCancel(String tag, Bundle arguments) {

                }

                @Override
                public void onDialogStart(Dialog dialog, Bundle arguments) {

                }
            };
        }

        // Routes Cancel through onCancel, so the host receives onDialogCancel just as it would for
        // a back press.
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> {
            onCancel(dialog);
        };

        // which is the DialogInterface button constant supplied by AlertDialog.
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
            if (getArguments() == null) return;
            listener.onPositiveClick(getTag(), getArguments().getBundle(PARAMS_KEY), which);
        };

        DialogInterface.OnClickListener neutralListener = (dialog, which) -> {
            if (getArguments() == null) return;
            listener.onNeutralClick(getTag(), getArguments().getBundle(PARAMS_KEY), which);
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey(VIEW_ID_KEY)) {
                viewId = arguments.getInt(VIEW_ID_KEY);
                // Inflated without a parent. onContentViewSet fires here, before the dialog is
                // shown, so the host can fill the view early.
                View contentView = getLayoutInflater().inflate(viewId, null);
                builder.setView(contentView);
                listener.onContentViewSet(contentView, viewId);
            }
            if (arguments.containsKey(TITLE_KEY)) {
                builder.setTitle(arguments.getInt(TITLE_KEY));
            } else if (arguments.containsKey(TITLE_STRING_KEY)) {
                builder.setTitle(arguments.getString(TITLE_STRING_KEY));
            }

            // The fallback labels apply when no label id was given or the resolved string is
            // empty.
            if (arguments.getBoolean(NEGATIVE_BUTTON_KEY)) {
                String label = getButtonLabel(NEGATIVE_BUTTON_ID_KEY);
                if (label == null || label.isEmpty()) label = "Cancel";
                builder.setNegativeButton(label, negativeListener);
            }

            if (arguments.getBoolean(POSITIVE_BUTTON_KEY)) {
                String label = getButtonLabel(POSITIVE_BUTTON_ID_KEY);
                if (label == null || label.isEmpty()) label = "OK";
                builder.setPositiveButton(label, positiveListener);
            }

            if (arguments.getBoolean(NEUTRAL_BUTTON_KEY)) {
                String label = getButtonLabel(NEUTRAL_BUTTON_ID_KEY);
                if (label == null || label.isEmpty()) label = "close";
                builder.setNeutralButton(label, neutralListener);
            }

            // Only used if something else put MESSAGE_KEY into the arguments; the Builder shown
            // never sets it.
            if (arguments.containsKey(MESSAGE_KEY)) {
                builder.setMessage(arguments.getInt(MESSAGE_KEY));
            }
        }

        return builder.create();
    }

    /**
     * Returns the value from setDialogTag, which may differ from getTag().
     */
    public String getDialogTag() {
        return tag;
    }

    /**
     * Unlike the button path, this passes the outer arguments Bundle rather than the nested
     * params, and then closes the dialog.
     */
    public void notifyResult(int which) {
        listener.onPositiveClick(getTag(), getArguments(), which);
        dismiss();
    }

    public void setDialogTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void onStart() {
        super.onStart();

        // ダイアログの開始をリスナーに通知する
        Bundle arguments = getArguments();
        // Fires on each start, with the outer arguments, so the host can adjust the shown dialog,
        // for example its buttons.
        listener.onDialogStart(getDialog(), arguments);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only reports readiness when a custom layout was requested.
        if (viewId != 0) {
            listener.onContentViewReady(view, viewId);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The host is notified before the superclass handles the cancellation.
        if (getArguments() != null) {
            listener.onDialogCancel(getTag(), getArguments().getBundle(PARAMS_KEY));
        }

        super.onCancel(dialog);
    }
}
