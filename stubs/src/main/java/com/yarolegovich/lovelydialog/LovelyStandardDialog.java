// Stand-in for the lovely-dialog library's standard dialog: title, message, icon and up to two
// buttons on a plain android.app.AlertDialog. The buttons colour is accepted but not drawn.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class LovelyStandardDialog extends LovelyDialog<LovelyStandardDialog> {

    private String positiveText;
    private View.OnClickListener positiveListener;
    private String negativeText;
    private View.OnClickListener negativeListener;

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setButtonsColor(int color) {
        return this;
    }

    /** The listener, if any, runs on a click; the dialog then closes. */
    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    /** The listener, if any, runs on a click; the dialog then closes. */
    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    @Override
    void configure(Context context, AlertDialog.Builder builder) {
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (d, which) -> click(positiveListener, which));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> click(negativeListener, which));
        }
    }

    private void click(View.OnClickListener listener, int which) {
        if (listener != null) {
            listener.onClick(dialog.getButton(which));
        }
    }
}
