/*
 * Builds, without showing it, a title-less dialog with a spinner and a text line side by side; the
 * caller shows and dismisses it.
 */
package com.bradanix.xdsdk.wight;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomProgressDialog {

    /** A dialog with a spinner and the message. */
    public static Dialog createLoadingDialog(Context ctx, String msg) {
        // 16 dp in pixels, e.g. 32 px at density 2.0, used for the outer padding and the gap
        // before the text.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(ctx));
        TextView text = new TextView(ctx);
        text.setText(msg);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);

        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // Back presses don't close it, so only the caller's dismiss does.
        dialog.setCancelable(false);
        return dialog;
    }
}
