/*
 * Static helpers that prompt about the pro edition of the app. showProPrompt checks whether the
 * pro package named in resources is installed. If it is, the user is offered this app's own
 * settings screen. If not, a non-cancellable dialog built around the caller's message offers the
 * pro package's store page. Every dialog is built from the passed Context, so it needs a context
 * able to show an AlertDialog.
 */
package com.fennorex.droid.smstool.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.fennorex.droid.smstool.R;

public class MessageUtils {

    public static void showProPrompt(final Context context, String message) {
        if (isProInstalled(context))
            showGoToProDialog(context);
        else
            showNoProDialog(context, message);
    }

    public static boolean isProInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Starts as installed and becomes false only when the package manager reports the name as
        // unknown; any other exception propagates to the caller.
        boolean installed = true;
        try {
            packageManager.getPackageInfo(context.getString(R.string.pro_package), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private static void showGoToProDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.app_name_pro));
        builder.setMessage(context.getString(R.string.pro_switch_dialog_text));
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Opens the system app-details page for this app's own package. NEW_TASK lets the
                // activity start from a context that is not an activity.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
        builder.setNegativeButton(context.getString(R.string.pro_dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private static void showNoProDialog(final Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancellable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.app_name));
        // A null message becomes empty, so the marker is removed rather than replaced by the text
        // "null".
        message = message == null ? "" : message;
        // The marker in the resource text is replaced by plain substring substitution, not by a
        // format specifier, so percent signs elsewhere in the text are left alone.
        builder.setMessage(context.getString(R.string.pro_dialog_text).replace("%middleMessage", message));
        builder.setPositiveButton(context.getString(R.string.pro_dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the pro package's store listing through whichever app handles the view
                // intent. If no app can handle it, startActivity throws.
                context.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getString(R.string.pro_package))));

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.pro_dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
