/*
 * Hosts the forward-filter screen: it inflates the list layout, wires the add button and checks
 * that both SEND_SMS and RECEIVE_SMS are granted. When either permission is missing,
 * checkPermissions starts a thread with its own Looper that shows a dialog offering the app's
 * settings page. The same check runs at creation and on each add click. The add button opens
 * ForwardItemDetailActivity only when both permissions are granted, and then starts loading an
 * interstitial ad. When the view is destroyed, the nested list fragment is removed as well.
 */
package com.fennorex.droid.smstool.fragment.forward;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.activity.forward.ForwardItemDetailActivity;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the
 * {@link ForwardListFragment.ForwardListListener} interface to handle
 * interaction events.
 */
public class ForwardListFragment extends Fragment {

    /**
     * Set from the activity in onCreate; the permission checks, the dialog and the ad all use it.
     */
    private Context context;
    private ForwardListListener listener;
    private FloatingActionButton addButton;
    private View rootView;
    /**
     * Holds the latest interstitial from createInterstitialAd; the ad listener reads this field,
     * not the local in that method.
     */
    private InterstitialAd interstitialAd;


    public ForwardListFragment() { }

    /** Find all views as instances fields */
    private void findViews() {
        addButton = (FloatingActionButton) rootView.findViewById(R.id.addForwardFilter);
    }

    /* Check SMS permissions and ask the user to grant them when missing */
    private boolean checkPermissions() {
        int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        int permissionReceiveStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);
        // Both permissions must be granted; either one missing counts as missing permissions.
        boolean hasPermissions = permissionStatus == PackageManager.PERMISSION_GRANTED && permissionReceiveStatus == PackageManager.PERMISSION_GRANTED;
        if(!hasPermissions) {
            // Create thread for alert dialogs
            Runnable r = createPermissionRunnable();
            // The dialog runs on its own Looper thread, so this call returns at once without
            // waiting for the user.
            new Thread(r).start();
        }
        // Returns true when permissions are missing, so callers proceed only on false.
        return !hasPermissions;
    }

    /** Ask for android permission request */
     private Runnable createPermissionRunnable(){
        Runnable r = new Runnable(){
            public void run() {
                // Required before creating the dialog on this thread; loop then keeps processing
                // its events and blocks the thread until the dialog is dismissed.
                Looper.prepare();
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setMessage(context.getString(R.string.why_add_permission));
                builder.setPositiveButton(context.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens this app's detail page in system settings, where the user
                                // can grant the permissions; the package: URI names the app.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + context.getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, 778);
                            }
                        });
                builder.setNegativeButton(context.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int	which) {
                                dialog.dismiss();
                            }
                        });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Quitting the looper ends the Looper.loop call below and lets the thread
                        // finish. This runs after either button or a cancel, since each of them
                        // dismisses the dialog.
                        Looper.myLooper().quit();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                Looper.loop();
            }
        };
        return r;
    }

    /** Fragment on click listener */
    private View.OnClickListener addClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Opens the editor only when both permissions are granted; otherwise checkPermissions
            // has already started its dialog.
            if(!checkPermissions()) {
                Intent intent = new Intent(context, ForwardItemDetailActivity.class);
                startActivity(intent);

                // Create interstitial add
                interstitialAd = createInterstitialAd();
            }
        }
    };

    /** Attach interstitial ad to current instance */
    private InterstitialAd createInterstitialAd() {
        // This local shadows the field; the caller assigns the returned ad to the field.
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(getString(R.string.ad_grande_banner_newfilter));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                // Show the current ad once it is ready
                if (ForwardListFragment.this.interstitialAd != null && ForwardListFragment.this.interstitialAd.a()) {
                    ForwardListFragment.this.interstitialAd.b();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void c() {
            }
        });
        // The load completes later, and its callbacks reach the listener after the caller has
        // stored the ad in the field.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        return interstitialAd;
    }

    /** Set fragment listeners */
    private void setListeners() {
        addButton.setOnClickListener(addClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ForwardListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            context = getActivity();
        }
        // Checking at creation lets the permission dialog appear as soon as the screen opens,
        // before any add click; the result is ignored here.
        checkPermissions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.forward_list, container, false);
        // Find component views
        findViews();
        // findViews must run first so addButton is set before the listener is attached.
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove the nested list fragment together with this view.
        ForwardItemListFragment fragment = (ForwardItemListFragment) getFragmentManager().findFragmentById(R.id.forward_item_list);
        if(fragment!=null) {
            // The list fragment is looked up by id in the same fragment manager so it does not
            // outlive this view. commitAllowingStateLoss lets the removal go through even after
            // the activity has saved its state, where commit would throw.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment no longer holds it.
        listener = null;
    }

    public interface ForwardListListener { }
}
