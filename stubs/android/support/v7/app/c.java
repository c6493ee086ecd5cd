// Stands in for android.support.v7.app.c (appcompat's AlertDialog in the app's shrunk build), an obfuscated support-library name no registry serves.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Alert dialogs, built with the nested builder a on the framework's AlertDialog.Builder.
 */
public final class c {

    private c() {
    }

    /**
     * What the builder has been given that the caller reads or sets directly: the context a and
     * the title f.
     */
    public static final class Params {
        public final Context a;
        public CharSequence f;

        Params(Context context) {
            this.a = context;
        }
    }

    public static class a {
        public final Params a;
        private final AlertDialog.Builder builder;

        public a(Context context) {
            this.a = new Params(context);
            this.builder = new AlertDialog.Builder(context);
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog, titled with a.f when it is set. */
        public Dialog a() {
            if (a.f != null) {
                builder.setTitle(a.f);
            }
            return builder.create();
        }
    }
}
