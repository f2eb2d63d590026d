// Stand-in for the lovely-dialog library: the chained setters its dialogs share, shown as a plain
// android.app.AlertDialog. The top colours are accepted but not drawn.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;

abstract class LovelyDialog<T extends LovelyDialog<T>> {

    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private int icon;
    private boolean cancelable = true;
    AlertDialog dialog;

    LovelyDialog(Context context) {
        this.context = context;
    }

    /** Adds what only this kind of dialog has to the builder. */
    abstract void configure(Context context, AlertDialog.Builder builder);

    public T setTopColor(int color) {
        return self();
    }

    public T setTopTitleColor(int color) {
        return self();
    }

    public T setIcon(int drawableRes) {
        icon = drawableRes;
        return self();
    }

    public T setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return self();
    }

    public T setTitle(CharSequence title) {
        this.title = title;
        return self();
    }

    /** Also updates the message of a dialog already shown. */
    public T setMessage(CharSequence message) {
        this.message = message;
        if (dialog != null) {
            dialog.setMessage(message);
        }
        return self();
    }

    public T show() {
        // An AlertDialog shown without a message has no message view to update later.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setCancelable(cancelable);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        configure(context, builder);
        dialog = builder.create();
        dialog.show();
        return self();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
