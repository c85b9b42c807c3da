/*
 * Lists sent and failed scheduled messages from ScheduleDao, shows an empty-state block when there
 * are none, loads a banner ad, and offers a long-press dialog to delete an entry or show the pro
 * prompt for rescheduling. The items field is at once the adapter's data, the source for the
 * empty-state check and the lookup for dialog positions, so it is reloaded in onCreate, onResume
 * and after each delete, always before updateEmptyView runs. The hosting activity must implement
 * HistoryCallbacks or attaching fails.
 */
package com.fennorex.droid.smstool.fragment.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.adapter.schedule.ScheduleListAdapter;
import com.fennorex.droid.smstool.dao.ScheduleDao;
import com.fennorex.droid.smstool.model.ScheduledSms;
import com.fennorex.droid.smstool.util.MessageUtils;

import java.util.List;

public class HistoryItemListFragment extends ListFragment {

    /**
     * Created lazily by getDatabase from context; null until the first load.
     */
    private ScheduleDao database;
    private List<ScheduledSms> items;
    /**
     * Checked row, restored from and saved to the "activated_position" bundle key;
     * INVALID_POSITION means none and is not saved.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    private Context context;


    /**
     * Starts as the shared no-op instance and returns to it on detach, so it is never null.
     */
    private HistoryCallbacks callbacks = dummyCallbacks;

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
        // position is final so the dialog listeners can use it after the long press returns; they
        // index items as it stands when an option is tapped.
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                new AlertDialog.Builder(getActivity()).setTitle(context.getString(R.string.choose_option_schedule_diolog))
                        .setCancelable(true)
                        .setNegativeButton(context.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setItems(R.array.history_options_dialog,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the index into the history_options_dialog
                                        // array: 0 shows the pro prompt, 1 deletes, anything else
                                        // does nothing.
                                        switch(which) {
                                            case 0:
                                                // rescheduling is only available in the pro version
                                                MessageUtils.showProPrompt(context, getString(R.string.pro_reschedule_text));
                                                break;
                                            case 1:
                                                getDatabase().delete(items.get(position));
                                                // After the delete the list is reread and a new
                                                // adapter set, so the row disappears and the empty
                                                // state is checked against the fresh items.
                                                loadItems();
                                                updateEmptyView();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                        .create()
                        .show();

                // Returning true consumes the long press, so a normal item click is not fired as
                // well.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        // Reloading here picks up changes made to stored entries while the fragment was paused.
        loadItems();
        updateEmptyView();
        updateAdView();
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host lacks the interface; it declares no methods, so only the type
        // is checked.
        if (!(activity instanceof HistoryCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (HistoryCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = dummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // History rows have no detail view; a tap only shows a toast.
        Toast.makeText(context, R.string.nothing_history_click, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }

    private void loadItems(){
        // The SENT list is extended in place with ERROR entries, so sent messages come first and
        // failed ones after, each in the order the DAO returns.
        items = this.getDatabase().findByStatus(ScheduledSms.ScheduleStatus.SENT);
        items.addAll(this.getDatabase().findByStatus(ScheduledSms.ScheduleStatus.ERROR));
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
        // The ad view lives in the activity layout, not this fragment's view; when it is not
        // found, no request is made.
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adViewListHistory);
        if(mAdView != null){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    private void updateEmptyView(){

        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.historyScrollView);
        ImageView imageScheduleEmpty = (ImageView) getActivity().findViewById(R.id.imageHistoryEmptyList);

        TextView titleEmptySchedule = (TextView) getActivity().findViewById(R.id.titleHistoryEmptyList);
        TextView textEmptySchedule = (TextView) getActivity().findViewById(R.id.textHistoryEmptyList);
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

    /**
     * One DAO per fragment, built on first call with the context kept in onCreate.
     */
    private ScheduleDao getDatabase() {
        if (database == null) {
            this.database = new ScheduleDao(this.context);
        }
        return database;
    }

    public interface HistoryCallbacks {}


    /**
     * Static no-op used before attach and after detach.
     */
    private static HistoryCallbacks dummyCallbacks = new HistoryCallbacks() {};
}
