/*
 * Decides when to ask the user to rate the app and shows that prompt. Its state lives in a private
 * SharedPreferences file: a launch counter, the first-launch time and a flag to stop prompting.
 * Each rateAppIfNeeded call counts as a launch, and the dialog appears only once three launches
 * and three days since the first launch have both been reached. The decline button writes the flag
 * through the editor it was given, which ends all later automatic checks. "Remind later" changes
 * nothing, so the prompt returns on the next qualifying call. showRateDialogNow shows the dialog
 * without touching the counters.
 */
package com.fennorex.droid.smstool.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.a.a.a.r;
import com.fennorex.droid.smstool.R;

public class RateAppDialog {

    private static final String PREF_NAME = "apprater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_DATE_FIRST_LAUNCH = "date_firstlaunch";
    private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";

    private static final String DIALOG_APP_NAME_KEY = "$appName";

    private static final long DAYS_UNTIL_PROMPT = 3;
    private static final long LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds in one day.
     */
    private static final long ONE_DAY_IN_MILIS = 1000 * 60 * 60 * 24;


    public static void rateAppIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Once the user declines, calls return here without counting or writing anything.
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCH, 0);
        // Zero stands for a time never recorded, so the first call stores the current time and
        // later calls keep that value.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRST_LAUNCH, date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Both thresholds must hold. With a first launch at time T, a third call at T plus 2
            // days shows nothing, while a fourth call at T plus 3 days shows the dialog. Every
            // later call shows it again until the user declines.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * ONE_DAY_IN_MILIS)) {
                // The editor is passed to the dialog so the decline button can add the flag to
                // these same pending edits.
                showRateDialog(context, editor);
            }
        }

        // This saves the counter and first-launch time, and runs as soon as show returns, before
        // the user picks a button. The decline button therefore applies its flag separately.
        editor.apply();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        com.a.a.a.a_2.c().a(new r());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.rate_title).replace(DIALOG_APP_NAME_KEY, context.getString(R.string.app_name)));
        builder.setMessage(context.getString(R.string.rate_text).replace(DIALOG_APP_NAME_KEY, context.getString(R.string.app_name)));
        builder.setPositiveButton(context.getString(R.string.rate_rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.rate_nothanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Callers may pass no editor; in that case declining is not remembered.
                if (editor != null) {
                    editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(context.getString(R.string.rate_remindlater), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showRateDialogNow(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Passes a fresh editor, so declining here also sets the flag that stops automatic
        // prompts. The counters are left as they are.
        showRateDialog(context, prefs.edit());
    }
}
