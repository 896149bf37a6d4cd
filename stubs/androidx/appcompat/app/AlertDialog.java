package androidx.appcompat.app;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for AppCompat's AlertDialog (Google's Maven repository is not reachable here): the
 * framework dialog under the shrunk names the code calls.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** getButton */
    public Button g(int whichButton) {
        return getButton(whichButton);
    }

    public static class Builder {
        public final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /** setView */
        public Builder m(View view) {
            dialog.setView(view);
            return this;
        }

        /** setTitle */
        public Builder k(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** setTitle */
        public Builder l(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** setNegativeButton */
        public Builder f(int textId, OnClickListener listener) {
            return g(dialog.getContext().getText(textId), listener);
        }

        /** setNegativeButton */
        public Builder g(CharSequence text, OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** setPositiveButton */
        public Builder i(int textId, OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /** create */
        public AlertDialog a() {
            return dialog;
        }
    }
}
