/*
 * Small UI and resource helpers: toasts posted to the main thread, resource lookup by name,
 * settings read from string resources, and the store-review dialog.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class XDHelper {

    /** Shows a toast from any thread. */
    public static void showToast(Context ctx, final String msg) {
        // The application context is used, so the pending toast does not hold the caller's
        // Activity.
        final Context app = ctx.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static int getIdentifier(Context ctx, String name, String type) {
        // Returns 0 when the app's package has no resource of that name and type.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    /** The string resource of that name (a setting), "" if there is none. */
    public static String getThirdParty(Context ctx, String name) {
        int id = getIdentifier(ctx, name, "string");
        // Id 0 marks a missing setting and gives "" instead of a Resources.NotFoundException.
        return id == 0 ? "" : ctx.getString(id);
    }

    /** Asks the player for a store review. */
    public static void showReviewAlert(final Activity ctx, boolean cancelable) {
        // Builds and shows the dialog directly, so it needs the UI thread and a live Activity. The
        // negative button reuses MESSAGE_UPDATE_CANCEL and only dismisses the dialog.
        new AlertDialog.Builder(ctx)
                .setMessage(ctx.getString(getIdentifier(ctx, "MESSAGE_REVIEW", "string")))
                .setCancelable(cancelable)
                .setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_REVIEW_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this package's store page; with no market app installed, nothing
                        // happens.
                        CometUtility.startBrower(ctx, Uri.parse("market://details?id=" + ctx.getPackageName()));
                    }
                })
                .setNegativeButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), null)
                .show();
    }
}
