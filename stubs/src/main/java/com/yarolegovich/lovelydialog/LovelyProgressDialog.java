// Stand-in for the lovely-dialog library's progress dialog: title, message and icon over an
// indeterminate progress bar on a plain android.app.AlertDialog, without buttons.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LovelyProgressDialog extends LovelyDialog<LovelyProgressDialog> {

    public LovelyProgressDialog(Context context) {
        super(context);
    }

    @Override
    void configure(Context context, AlertDialog.Builder builder) {
        builder.setView(new ProgressBar(context));
    }
}
