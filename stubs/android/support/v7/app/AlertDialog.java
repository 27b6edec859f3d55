/*
 * Stand-in for the support library's android.support.v7.app.AlertDialog and its Builder, which no
 * reachable registry serves: the builder hands everything on to an android.app.AlertDialog. Called
 * members only, under the short names the screens call them by.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Unlike the support library, whose AlertDialog extends AppCompatDialog, this class is a framework
 * android.app.AlertDialog, so instanceof checks against the framework class succeed here.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** setCancelable(true): the dialog can be cancelled (back or outside touch). */
        public Builder a() {
            cancelable = true;
            return this;
        }

        /** setView. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener). */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener). */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** setMessage. */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setCancelable(cancelable);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
