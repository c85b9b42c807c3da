/*
 * Lists scheduled messages still waiting to be sent (status TO_SEND), with an empty-state block, a
 * banner ad and a floating add button that hides while the list scrolls down. A long press opens a
 * dialog to cancel a schedule, which cancels its AlarmManager alarm and starts SMSManagerService
 * with a cancel intent, or to delete it after confirmation, which also cancels the alarm. A plain
 * tap forwards the item's id as a string to the host activity through ScheduleCallbacks, which the
 * activity must implement. The items field backs the adapter, the empty-state check and the
 * position lookups, so it is reloaded in onCreate, onResume and after deletes.
 */
package com.fennorex.droid.smstool.fragment.schedule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.adapter.schedule.ScheduleListAdapter;
import com.fennorex.droid.smstool.dao.ScheduleDao;
import com.fennorex.droid.smstool.model.ScheduledSms;
import com.fennorex.droid.smstool.model.SmsType;
import com.fennorex.droid.smstool.service.SMSManagerService;

import java.util.List;

public class ScheduledItemListFragment extends ListFragment {

    private ScheduleDao database;
    /**
     * Checked row, restored from and saved to the "activated_position" bundle key;
     * INVALID_POSITION means none and is not saved.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    private Context context;

    private List<ScheduledSms> items;

    /**
     * Never null: the no-op instance stands in before attach and after detach, so onListItemClick
     * has a target in every state.
     */
    private ScheduleCallbacks callbacks = dummyCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(this.getActivity() != null){
            this.context = this.getActivity();
        }
        loadItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The key is present only when onSaveInstanceState stored a valid position earlier.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }
        updateEmptyView();
        updateAdView();
        // position is final so the dialog listeners, including the nested confirmation, can use it
        // after the long press returns; they read items when an option is tapped.
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l)
            {
                new AlertDialog.Builder(getActivity()).setTitle(context.getString(R.string.choose_option_schedule_diolog))
                        .setCancelable(true)
                        .setNegativeButton(context.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setItems(R.array.scheduled_options_dialog,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Index into scheduled_options_dialog: 0 cancels, 1 asks
                                        // before deleting, anything else does nothing.
                                        switch(which) {
                                            case 0:
                                                // cancel the pending alarm and tell the service to cancel the schedule
                                                ScheduledSms scheduledSms = items.get(position);
                                                // The alarm is removed first, then the service is
                                                // started with an intent of the same action and
                                                // extras to handle the cancellation itself.
                                                cancelAlarm(scheduledSms);
                                                startCancelService(scheduledSms);
                                                // The service marks it later, so it leaves the list here.
                                                ((ScheduleListAdapter) getListAdapter()).remove(scheduledSms);
                                                updateEmptyView();
                                                break;
                                            case 1:
                                                showDeleteConfirmation();
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Opens a second dialog; only the Yes button changes anything,
                                    // No just dismisses it.
                                    private void showDeleteConfirmation(){

                                        new AlertDialog.Builder(context)
                                                .setCancelable(true)
                                                .setMessage(context.getString(R.string.confirm_delete_scheduled_diolog))
                                                .setTitle(R.string.delete)
                                                .setPositiveButton(context.getString(R.string.yes),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Unlike cancel, this removes the stored record and
                                                                // reloads the list from the DAO, so the row
                                                                // disappears through a fresh adapter.
                                                                ScheduledSms scheduledSms = items.get(position);
                                                                cancelAlarm(scheduledSms);
                                                                getDatabase().delete(items.get(position));
                                                                loadItems();
                                                                updateEmptyView();
                                                            }
                                                        })
                                                .setNegativeButton(context.getString(R.string.no),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                .create()
                                                .show();
                                    }

                                    private void startCancelService(ScheduledSms scheduled){

                                        // The action comes from getIdentifierToCancelSchedule and
                                        // the target is SMSManagerService; the extras carry the
                                        // recipients, text, schedule id and SCHEDULE_SMS function
                                        // type for the service to act on.
                                        Intent cancelIntent = new Intent(scheduled.getIdentifierToCancelSchedule(), null, context, SMSManagerService.class);

                                        cancelIntent.putExtra("phoneNumber", scheduled.getPhonesTo());
                                        cancelIntent.putExtra("textMessage", scheduled.getMessage());
                                        cancelIntent.putExtra("addNotification", Boolean.TRUE);
                                        cancelIntent.putExtra("subjectNotification", getString(R.string.schedule_notification));
                                        cancelIntent.putExtra("idSchedule", scheduled.getId());
                                        cancelIntent.putExtra("functionType", SmsType.SCHEDULE_SMS.getValue());

                                        context.startService(cancelIntent);
                                    }
                                })
                        .create()
                        .show();

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        // Reload comes before updateEmptyView, which reads items; the scroll listener is set up
        // again here, which also shows the add button.
        loadItems();
        updateEmptyView();
        setupScrollListener();
        updateAdView();
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof ScheduleCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (ScheduleCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = dummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Passes the stored id as a string; items.get(position) relies on the adapter rows being
        // in the same order as items.
        callbacks.onItemSelected(items.get(position).getId().toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }

    private void loadItems(){
        // Only TO_SEND entries; sent and failed ones belong to the history list.
        items = this.getDatabase().findByStatus(ScheduledSms.ScheduleStatus.TO_SEND);
        setListAdapter(new ScheduleListAdapter(getActivity(), R.layout.schedule_list_row , items));
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated row; any other value checks the given
        // row. The new value is stored either way.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    private void updateAdView(){
        // The ad view lives in the activity layout; when it is not found, no request is made.
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adViewListScheduled);
        if(mAdView != null){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    private void setupScrollListener()
    {
        // The add button belongs to the activity; it is made visible on each resume so a button
        // hidden by an earlier scroll comes back.
        final FloatingActionButton addButton = (FloatingActionButton) getActivity().findViewById(R.id.addSchedule);

        if(addButton != null){
            addButton.setVisibility(View.VISIBLE);
        }

        // hide the add button while scrolling down, show it again when scrolling up
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            // First visible row seen at the previous scroll-state change; it starts at 0 for each
            // new listener, that is, on each resume.
            int lastFirstVisiblePosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ListView list = getListView();
                // Example: with a last value of 0, a stop at first row 3 hides the button, a later
                // stop at row 1 shows it again, and an unchanged row leaves it as is. Direction is
                // judged only when the scroll state changes, not on every scroll frame.
                if (view.getId() == list.getId()) {
                    final int currentFirstVisibleItem = list.getFirstVisiblePosition();
                    if (currentFirstVisibleItem > lastFirstVisiblePosition) {
                        if(addButton != null){
                            addButton.setVisibility(View.GONE);
                        }
                    } else if (currentFirstVisibleItem < lastFirstVisiblePosition) {
                        if(addButton != null){
                            addButton.setVisibility(View.VISIBLE);
                        }
                    }

                    lastFirstVisiblePosition = currentFirstVisibleItem;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void updateEmptyView(){

        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.scheduledScrollView);
        ImageView imageScheduleEmpty = (ImageView) getActivity().findViewById(R.id.imageScheduleEmptyList);

        TextView titleEmptySchedule = (TextView) getActivity().findViewById(R.id.titleScheduleEmptyList);
        TextView textEmptySchedule = (TextView) getActivity().findViewById(R.id.textScheduleEmptyList);
        // Empty-state views are shown only for a loaded list with no rows; a null list hides them
        // like a non-empty one. Nothing changes unless the image and text views are found in the
        // activity layout.
        if(items != null && items.isEmpty()){
            if(imageScheduleEmpty != null && textEmptySchedule != null){
               imageScheduleEmpty.setVisibility(View.VISIBLE);
                titleEmptySchedule.setVisibility(View.VISIBLE);
               textEmptySchedule.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }
        }else{
            if(imageScheduleEmpty != null && textEmptySchedule != null){
                imageScheduleEmpty.setVisibility(View.GONE);
                titleEmptySchedule.setVisibility(View.GONE);
                textEmptySchedule.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
            }
        }
    }

    public interface ScheduleCallbacks {

        /**
         * Receives the selected schedule's id in string form.
         */
        void onItemSelected(String id);
    }

    private void cancelAlarm(ScheduledSms scheduledSms) {
        // AlarmManager.cancel removes alarms whose PendingIntent holds a filter-equal intent;
        // extras take no part in that match, so the action, the service class and request code 0
        // are what select the alarm.
        Intent myIntent = new Intent(scheduledSms.getIdentifierToCancelSchedule(), null, context, SMSManagerService.class);
        myIntent.putExtra("phoneNumber", scheduledSms.getPhonesTo());
        myIntent.putExtra("textMessage", scheduledSms.getMessage());
        myIntent.putExtra("addNotification", Boolean.TRUE);
        myIntent.putExtra("subjectNotification", getString(R.string.schedule_notification));
        myIntent.putExtra("idSchedule", scheduledSms.getId());
        myIntent.putExtra("functionType", SmsType.SCHEDULE_SMS.getValue());
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and only replaces its
        // extras with these.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * One DAO per fragment, built on first call with the context kept in onCreate.
     */
    private ScheduleDao getDatabase() {
        if (database == null) {
            this.database = new ScheduleDao(this.context);
        }
        return database;
    }

    /**
     * Static no-op whose onItemSelected ignores the id; used before attach and after detach.
     */
    private static ScheduleCallbacks dummyCallbacks = new ScheduleCallbacks() {
        @Override
        public void onItemSelected(String id) {}
    };
}
