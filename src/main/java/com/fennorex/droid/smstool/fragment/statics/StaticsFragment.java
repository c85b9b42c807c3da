/*
 * Dashboard screen with two cards: one shows active forward filters with the stored forward count,
 * the other schedules still to send with the stored schedule count. Each count text comes from a
 * string resource whose $d1 and $d2 markers are replaced with values from three lazily created
 * daos. The counts are refreshed when the view is built and again on every resume. Tapping a card
 * swaps the content frame to the forward or schedule screen, marks the matching drawer item and
 * retitles the action bar. Two banner ads load when the view is created.
 */
package com.fennorex.droid.smstool.fragment.statics;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.a.a.a.k;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.dao.ScheduleDao;
import com.fennorex.droid.smstool.dao.StatisticDao;
import com.fennorex.droid.smstool.model.SmsStatistic;
import com.fennorex.droid.smstool.fragment.forward.ForwardListFragment;
import com.fennorex.droid.smstool.fragment.schedule.ScheduleViewPagerFragment;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the
 * {@link StaticsFragment.StaticsFragmentListener} interface to handle
 * interaction events.
 */
public class StaticsFragment extends Fragment {

    /**
     * Inflated root from onCreateView; findViews and loadAds search inside it.
     */
    private View rootView;

    // Components
    private TextView forwardTitle;
    private TextView forwardCount;
    private CardView forwardCard;
    private TextView scheduleTitle;
    private TextView scheduleCount;
    private CardView scheduleCard;


    // Storage
    private ForwardFilterDao forwardStats;
    private ScheduleDao scheduleStats;
    private StatisticDao statsHelper;

    // Others
    private StaticsFragmentListener listener;
    private Context context;


    public StaticsFragment() { }

    /**
     * Both banners share one AdRequest, and each AdView is found in rootView, so this runs only
     * after inflation.
     */
    private void loadAds() {
        AdView topAdView = (AdView) rootView.findViewById(R.id.adView);
        AdView bottomAdView = (AdView) rootView.findViewById(R.id.adViewBottom);

        AdRequest adRequest = new AdRequest.Builder().build();
        topAdView.loadAd(adRequest);
        bottomAdView.loadAd(adRequest);
    }

    /** Navigate to selected item */
    private void navigateTo(SmsStatistic.StatisticType type) {
        // Stays null for a type without a screen; then only the title changes and no transaction
        // runs.
        Fragment fragment = null;
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        // The app name is the fallback title when the type matches neither case.
        String title = getString(R.string.app_name);
        switch(type) {
            case FORWARD:
                fragment = new ForwardListFragment();
                title = getString(R.string.drawer_forwardsms);
                // navigationView may be absent from the activity layout, in which case the drawer
                // highlight is skipped.
                if(navigationView!=null){ navigationView.setCheckedItem(R.id.nav_forwardsms); }
                break;
            case SCHEDULE:
                fragment = new ScheduleViewPagerFragment();
                title = getString(R.string.drawer_schedulesms);
                if(navigationView!=null){ navigationView.setCheckedItem(R.id.nav_schedulesms); }
                break;
            default: break;
        }

        // Analytics
        com.a.a.a.a_2.c()
                .a(new k().b("Wich item is most clicked on statics screen")
                        .c("Qtd of clicks for each statics components").a("statics-id")
                        .a("enum-type", type.name()));

        // Updates toolbar title
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The cast assumes the host is an AppCompatActivity; a missing action bar skips the
        // retitle.
        if(actionBar!=null){ actionBar.setTitle(title); }
        if(fragment!=null) {
            // Navigate to selected option
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // replace swaps whatever sits in content_frame, this fragment included, for the chosen
            // screen. No back stack entry is added, so back does not return here.
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }

    }

    /** Refresh statistics data */
    private void refreshStatistics(){
        // forwardTitle is null until findViews runs, so the update is skipped without a view; the
        // other views are assumed to be found along with it.
        if(forwardTitle!=null) {
            forwardTitle.setText(getString(R.string.forward_title_statics));
            scheduleTitle.setText(getString(R.string.schedule_title_statics));

            String bind = getString(R.string.forward_statics);
            // $d1 gets the count of active filters and $d2 the stored forward quantity. Example: 3
            // active and 12 stored turn "$d1" into "3" and "$d2" into "12" in the resource text.
            forwardCount.setText(bind.replace("$d1", String.valueOf(getForwardStats().countActive())).replace("$d2", getStatsHelper().findByType(SmsStatistic.StatisticType.FORWARD).getQtd().toString()));

            bind = getString(R.string.schedule_statics);
            // Same scheme: $d1 is the count of schedules still to send and $d2 the stored schedule
            // quantity.
            scheduleCount.setText(bind.replace("$d1", String.valueOf(getScheduleStats().countToSend())).replace("$d2", getStatsHelper().findByType(SmsStatistic.StatisticType.SCHEDULE).getQtd().toString()));
        }
    }

    /** Find all required views*/
    private void findViews(){
        forwardTitle = (TextView) rootView.findViewById(R.id.titleForward);
        forwardCount = (TextView) rootView.findViewById(R.id.qtdForward);
        scheduleTitle = (TextView) rootView.findViewById(R.id.titleSchedule);
        scheduleCount = (TextView) rootView.findViewById(R.id.qtdSchedule);
        forwardCard = (CardView) rootView.findViewById(R.id.cvForward);
        scheduleCard = (CardView) rootView.findViewById(R.id.cvSchedule);
    }

    /** Fragment on click listener */
    private View.OnClickListener forwardClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            navigateTo(SmsStatistic.StatisticType.FORWARD);
        }
    };

    /** Fragment on click listener */
    private View.OnClickListener scheduleClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            navigateTo(SmsStatistic.StatisticType.SCHEDULE);
        }
    };

    /** Set listeners to view*/
    private void setClickListeners(){
        // The whole cards take the clicks, and each maps to one StatisticType for navigateTo.
        forwardCard.setOnClickListener(forwardClickListener);
        scheduleCard.setOnClickListener(scheduleClickListener);
    }

    /** Get ForwardStore instance */
    private ForwardFilterDao getForwardStats(){
        // Lazily built from context, which onCreate sets, so these dao getters must not run before
        // onCreate.
        if(forwardStats==null){
            forwardStats = new ForwardFilterDao(context);
        }
        return forwardStats;

    }

    /** Get ScheduleStore instance */
    private ScheduleDao getScheduleStats(){
        if(scheduleStats==null){
            scheduleStats = new ScheduleDao(context);
        }
        return scheduleStats;
    }

    /** Get statistics data store instance */
    private StatisticDao getStatsHelper(){
        if(statsHelper==null){
            statsHelper = new StatisticDao(context);
        }
        return statsHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails on attach when the activity lacks StaticsFragmentListener; it is
            // rethrown with the activity's name in the message.
            listener = (StaticsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity()!=null){
            context = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_statics, container, false);
        findViews();
        setClickListeners();
        loadAds();
        // Runs after findViews; otherwise its null check would skip the update.
        refreshStatistics();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference on detach.
        listener = null;
    }

    @Override
    public void onResume() {
        // Refreshes again on resume so counts changed on another screen show when the user comes
        // back.
        refreshStatistics();
        super.onResume();
    }

    public interface StaticsFragmentListener {}
}
