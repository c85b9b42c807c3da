package com.fennorex.droid.smstool.fragment.forward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.adapter.forward.ForwardFilterAdapter;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.model.ForwardFilter;

import java.util.List;

/**
 * A list fragment representing a list of forward filters.
 * <p/>
 * Activities containing this fragment MUST implement the {@link ForwardItemSelectedListener}
 * interface.
 */
public class ForwardItemListFragment extends ListFragment {

    /**
     * Bundle key for the checked row, written in onSaveInstanceState and read in onViewCreated.
     */
    private static final String ARG_ACTIVATED_POSITION = "activated_position";

    /**
     * The current activated item position.
     */
    private int selectedPosition = ListView.INVALID_POSITION;

    /**
     * Starts as the no-op listener so clicks before attach, or after detach, never hit null.
     */
    private ForwardItemSelectedListener listener = defaultListener;
    private ForwardFilterDao filterStore;
    private Context context;
    /**
     * The same list handed to the adapter; click and long-click positions index into it, so it
     * must be reloaded together with the adapter.
     */
    private List<ForwardFilter> filters;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ForwardItemListFragment() { }

    /** Load forward filters */
    private void loadFilters(){
        // A new adapter is built on every call: in onCreate, in onResume and after a delete.
        filters = getFilterStore().findAll();
        setListAdapter(new ForwardFilterAdapter(getActivity(), R.layout.forward_list_row, filters, getFragmentManager()));
    }

    /** Define the selected position */
    private void setSelectedPosition(int position){
        // INVALID_POSITION clears the previously checked row instead of checking row -1; the new
        // value is stored either way.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(selectedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        selectedPosition = position;
    }

    /** Show fab button if list scroll is desirable */
    private void showFabOnScroll(){
        // The button lives in the activity layout and may be absent. It is shown on every resume,
        // before scroll tracking starts.
        final FloatingActionButton addFab = (FloatingActionButton)getActivity().findViewById(R.id.addForwardFilter);
        if(addFab!=null) { addFab.setVisibility(View.VISIBLE); }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, the top of the list.
            private int lastFirstVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ListView lw = getListView();

                // Only reacts to events from this fragment's own list.
                if (view.getId() == lw.getId()) {
                    final int currentFirstVisible = lw.getFirstVisiblePosition();

                    // Moving down hides the button, moving up shows it, and no change leaves it
                    // alone. For example, a first visible row going from 0 to 5 hides it, and
                    // going from 5 to 2 shows it again. This is checked on scroll state changes,
                    // not on every onScroll.
                    if (currentFirstVisible > lastFirstVisible) {
                        if(addFab!=null) { addFab.setVisibility(View.GONE); }
                    } else if (currentFirstVisible < lastFirstVisible) {
                        if(addFab!=null) { addFab.setVisibility(View.VISIBLE); }
                    }
                    lastFirstVisible = currentFirstVisible;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

    }

    /** Load ad below the list */
    private void loadAd(){
        // The ad view may be missing from the activity layout; a request is made only when it is
        // found.
        AdView bottomAd = (AdView) getActivity().findViewById(R.id.adViewList);
        if(bottomAd!=null){
            AdRequest adRequest = new AdRequest.Builder().build();
            bottomAd.loadAd(adRequest);
        }
    }

    /** Update empty view*/
    private void updateEmptyView(){
        // Find the forms elements
        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.forwardScrollView);
        ImageView emptyImage = (ImageView) getActivity().findViewById(R.id.imageEmptyList);
        TextView emptyTitle = (TextView) getActivity().findViewById(R.id.titleEmptyList);
        TextView emptyText = (TextView) getActivity().findViewById(R.id.textEmptyList);


        // The empty view appears only for a loaded, empty list; a null list takes the other branch
        // and hides it.
        if(filters!=null && filters.isEmpty()) {
            // Only image and text are checked, so the layout must provide the title and scroll
            // view whenever these two exist.
            if(emptyImage!=null && emptyText!=null) {
                emptyImage.setVisibility(View.VISIBLE);
                emptyTitle.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }
        } else {
            if(emptyImage!=null && emptyText!=null) {
                emptyImage.setVisibility(View.GONE);
                emptyTitle.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
            }
        }
    }

    /** Get forward filter storage */
    private ForwardFilterDao getFilterStore(){
        // Uses the context set in onCreate.
        if(filterStore==null){
            filterStore = new ForwardFilterDao(context);
        }
        return filterStore;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof ForwardItemListFragment.ForwardItemSelectedListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (ForwardItemSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity()!=null){
            context = getActivity();
        }
        // Runs after context is set, since the store is built from it.
        loadFilters();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        listener = defaultListener;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // position indexes filters, which matches the adapter rows because both come from the same
        // loadFilters call. The id is passed on as a string.
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        listener.onFilterSelected(filters.get(position).getId().toString());
    }

    @Override
    public void onResume() {
        // Filters are reloaded before updateEmptyView, which reads them.
        loadFilters();
        updateEmptyView();
        showFabOnScroll();
        loadAd();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real selection is saved; onViewCreated restores it only when the key is present.
        if (selectedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(ARG_ACTIVATED_POSITION, selectedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey(ARG_ACTIVATED_POSITION)){
            setSelectedPosition(savedInstanceState.getInt(ARG_ACTIVATED_POSITION));
        }
        updateEmptyView();
        loadAd();
        // A long press asks for confirmation before deleting; returning true consumes the press so
        // no item click follows.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setMessage(context.getString(R.string.confirm_delete_filter_diolog));
                builder.setTitle(R.string.delete);

                builder.setPositiveButton(context.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // position was captured at the long press; after deleting, both
                                // the list and the empty view are refreshed.
                                getFilterStore().delete(filters.get(position));
                                loadFilters();
                                updateEmptyView();
                            }
                        });
                builder.setNegativeButton(context.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int	which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of list click
     * events.
     */
    public interface ForwardItemSelectedListener {
        /**
         * Callback for when an item has been set to be edited.
         */
        public void onFilterSelected(String forwardId);
    }

    /** A dummy implementation of the {@link ForwardItemSelectedListener} interface
     * that does nothing. Used only when this fragment is not attached to an activity.
     */

    private static ForwardItemSelectedListener defaultListener = new ForwardItemSelectedListener() {
        // Does nothing; stands in while no activity is attached.
        @Override
        public void onFilterSelected(String Id) { }
    };
}
