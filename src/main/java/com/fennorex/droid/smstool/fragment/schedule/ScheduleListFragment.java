/*
 * Shows the schedule list screen's add button. A tap first checks the SEND_SMS permission. If it
 * is granted, the tap opens the schedule detail activity and starts loading an interstitial ad; if
 * not, it shows a dialog offering to open the app's settings page. That dialog is built and shown
 * on a separate thread that runs its own Looper until the dialog is dismissed. The context taken
 * from the host activity in onCreate is used by the permission check, the dialog and the ad.
 */
package com.fennorex.droid.smstool.fragment.schedule;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.activity.schedule.ScheduleItemDetailActivity;

/**
 * A fragment representing a list of message schedules
 */
public class ScheduleListFragment extends Fragment {
    /**
     * Request code passed when opening the app's settings screen.
     */
    private static final int APP_PERMISSIONS_REQUEST_CODE = 778;

    private FloatingActionButton addButton;
    private Context context;
    /**
     * Holds the most recently created ad. The listener in createInterstitialAd reads this field,
     * not its local variable.
     */
    private InterstitialAd interstitialAd;

    /**
     * Check whether the permission to send SMS is missing and ask for it if so
     *
     * @return true if the permission is missing
     */
    private boolean needsSmsPermission() {
        // Only starts the dialog thread and returns true at once, without waiting for the user's
        // answer.
        boolean needsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED;
        if (needsPermission) {
            Thread thread = new Thread(createPermissionDialogTask());
            thread.start();
        }

        return needsPermission;
    }

    /**
     * Create an asynchronous Dialog requesting permission
     *
     * @return task that shows the dialog
     */
    private Runnable createPermissionDialogTask() {
        // The task builds, shows and runs the dialog entirely on the thread that executes it.
        return new Runnable() {
            public void run() {
                // runs on a new thread, which needs its own looper
                Looper.prepare();
                // The builder is created after Looper.prepare, so the dialog's callbacks are
                // delivered through this thread's looper.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setMessage(context.getString(R.string.why_add_permission));
                builder.setPositiveButton(context.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Start settings for App to give permission
                                String myPackage = context.getPackageName();
                                // Opens this package's own details page in system settings, where
                                // the user can grant the permission.
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + myPackage));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent,
                                        APP_PERMISSIONS_REQUEST_CODE);
                            }
                        });
                // Declining just closes the dialog, which still triggers the dismiss listener.
                builder.setNegativeButton(context.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Quitting the looper ends the Looper.loop call below, so run() returns
                        // and the thread finishes. Yes, No and a cancel all dismiss the dialog.
                        Looper.myLooper().quit();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // loop() blocks this thread so the dialog's button callbacks can be delivered on
                // it, and the thread ends once the dialog is dismissed.
                Looper.loop();
            }
        };
    }

    //View.OnClickListener
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            //check if the permission is granted
            if (!needsSmsPermission()) {
                // The permission is granted at this point, so the detail activity opens before the
                // ad starts loading.
                Intent intent = new Intent(context, ScheduleItemDetailActivity.class);
                startActivity(intent);
                // Each tap replaces the field, dropping the reference to any earlier ad.
                interstitialAd = createInterstitialAd();
            }

        }
    };

    /**
     * Builds an ad with the unit id from resources, attaches a listener and starts loading with a
     * default request; the caller stores the result in the field the listener checks.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(getString(R.string.ad_grande_banner_newschedule));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                if (ScheduleListFragment.this.interstitialAd != null && ScheduleListFragment.this.interstitialAd.a()) {
                    ScheduleListFragment.this.interstitialAd.b();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void c() {

            }
        });
        // A default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    private void bindViews(View rootView) {
        // The add button comes from this fragment's own layout.
        addButton = (FloatingActionButton) rootView.findViewById(R.id.addSchedule);
    }

    private void bindListeners() {
        // Must run after bindViews, which assigns addButton.
        addButton.setOnClickListener(addClickListener);
    }

    /**
     * Takes the host activity as context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // The context is stored only when a host activity is present.
            context = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.scheduled_fragment, container, false);
        // Views are bound before listeners so that addButton is set when its click listener is
        // attached.
        bindViews(rootView);
        bindListeners();
        return rootView;
    }
}
