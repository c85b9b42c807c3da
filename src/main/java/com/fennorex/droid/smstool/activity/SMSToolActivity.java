/*
 * Hosts the main screen. It has a navigation drawer whose entries swap a fragment into the content
 * frame, open the share chooser, or show the rate or pro dialogs, and it has list callbacks that
 * open the detail activities. Drawer taps and the start-up selection both go through
 * selectMenuItem. That method picks the fragment and the title, sets the tracking fields, passes
 * them to a_2.c().a when an id was set, replaces the content, sets the toolbar title and closes
 * the drawer. The three tracking fields are shared state that selectMenuItem resets, fills and
 * reads within a single call.
 */
package com.fennorex.droid.smstool.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.a.a.a.ac;
import com.a.a.a.k;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.activity.forward.ForwardItemDetailActivity;
import com.fennorex.droid.smstool.activity.schedule.ScheduleItemDetailActivity;
import com.fennorex.droid.smstool.fragment.forward.ForwardItemListFragment;
import com.fennorex.droid.smstool.fragment.forward.ForwardListFragment;
import com.fennorex.droid.smstool.fragment.schedule.HistoryItemListFragment;
import com.fennorex.droid.smstool.fragment.schedule.ScheduledItemListFragment;
import com.fennorex.droid.smstool.fragment.schedule.ScheduleViewPagerFragment;
import com.fennorex.droid.smstool.fragment.sms.SendSmsFragment;
import com.fennorex.droid.smstool.fragment.statics.StaticsFragment;
import com.fennorex.droid.smstool.util.RateAppDialog;
import com.fennorex.droid.smstool.util.MessageUtils;

public class SMSToolActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SendSmsFragment.FragmentInteractionListener,
        StaticsFragment.StaticsFragmentListener,
        ForwardItemListFragment.ForwardItemSelectedListener,
        ForwardListFragment.ForwardListListener,
        HistoryItemListFragment.HistoryCallbacks,
        ScheduledItemListFragment.ScheduleCallbacks,
        ScheduleViewPagerFragment.OnFragmentInteractionListener {

    /**
     * Set by selectMenuItem. trackingId is reset to null on each call. Description and category
     * keep their last values, but they are only read when an id was set, and every branch that
     * sets the id also sets both of them.
     */
    String trackingId = null;
    String trackingDescription = null;
    String trackingCategory = null;

    /**
     * Builds a plain-text ACTION_SEND intent whose body is the share_body string with the literal
     * "$appPackage" replaced by this app's package name. createChooser makes Android show a picker
     * titled share_sharevia instead of going straight to a default app.
     */
    private void shareApp(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

        String strShareBody = getString(R.string.share_body).replace("$appPackage",getPackageName());

        sendIntent.putExtra(Intent.EXTRA_TEXT, strShareBody);
        startActivity(Intent.createChooser(sendIntent,  getString(R.string.share_sharevia)));
    }


    /**
     * A chosen forward filter opens its detail screen. The id travels in the "item_id" extra,
     * which ForwardItemDetailActivity hands to its fragment and reads again when saving.
     */
    @Override
    public void onFilterSelected(String id) {
        Intent intent = new Intent(this, ForwardItemDetailActivity.class);
        intent.putExtra("item_id", id);
        startActivity(intent);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectMenuItem(item.getItemId());

        // Returning true marks the tapped entry as the selected one in the drawer.
        return true;
    }

    /**
     * Starts from the app name as title and a null tracking id. Statistics, share and rate never
     * set an id, so only send, forward, schedule and buy reach the tracking call below.
     */
    public void selectMenuItem(int itemId){
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        trackingId = null;

        switch (itemId){
            case R.id.nav_statics:{
                fragment = new StaticsFragment();
                title = getApplication().getString(R.string.drawer_statics);
                break;
            }
            case R.id.nav_sendsms: {
                fragment = new SendSmsFragment();
                title = getApplication().getString(R.string.drawer_sendsms);
                trackingId = "sendsms-id";
                trackingDescription = "Using send sms screen";
                trackingCategory = "Technical documentation";

                break;
            }
            case R.id.nav_forwardsms:{
                fragment = new ForwardListFragment();
                title = getApplication().getString(R.string.drawer_forwardsms);
                trackingId = "forwardsms-id";
                trackingDescription = "Using forward sms screen";
                trackingCategory = "Technical documentation";
                break;
            }
            case R.id.nav_schedulesms:{
                fragment = new ScheduleViewPagerFragment();
                title = getApplication().getString(R.string.drawer_schedulesms);
                trackingId = "schedule-id";
                trackingDescription = "Using schedule sms screen";
                trackingCategory = "Technical documentation";
                break;
            }
            // Share, rate and buy create no fragment, so no transaction runs and the content frame
            // keeps the screen it already shows.
            case R.id.nav_share:{
                shareApp();
                break;
            }
            case R.id.nav_rate:{
                com.a.a.a.a_2.c().a(new ac());
                RateAppDialog.showRateDialogNow(this);
                break;
            }
            case R.id.nav_buy:{
                trackingId = "buy-id";
                trackingDescription = "Using buy pro version menu";
                trackingCategory = "Technical documentation";
                MessageUtils.showProPrompt(this,null);
                break;
            }
        }

        // An event is logged only when this entry has set a tracking id.
        if (trackingId != null) {
            com.a.a.a.a_2.c().a(new k()
                    .a(trackingId)
                    .b(trackingDescription)
                    .c(trackingCategory));
        }

        // replace removes whatever fragment sits in content_frame before adding the new one. The
        // transaction is not added to the back stack, so Back does not step through earlier drawer
        // screens.
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // The support action bar is only present after setSupportActionBar, which onCreate calls
        // before its first selectMenuItem.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        // Also runs for the start-up call from onCreate, where the drawer is already closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }


    /**
     * Opens a scheduled item's detail screen, passing its id in the same "item_id" extra that
     * ScheduleItemDetailActivity forwards to its fragment.
     */
    @Override
    public void onItemSelected(String id) {
        Intent intent = new Intent(this, ScheduleItemDetailActivity.class);
        intent.putExtra("item_id", id);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does it reach the default
        // handling, and because drawer screens are not on the back stack, that leaves this
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the third-party kits
        a.a.a.a.c.a(this, new com.a.a.a_2(), new com.a.a.a.a_2());
        setContentView(R.layout.activity_smstool);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer. Registering it as the
        // drawer listener and calling syncState keep the icon matching the open or closed state,
        // also after a restore.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Statistics is the start screen. The item is checked and selectMenuItem is called
        // directly, so the highlight and the shown content agree from the start. A recreated
        // activity keeps the restored screen.
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.nav_statics);
            selectMenuItem(R.id.nav_statics);
        }

        // These two calls run on every creation, including recreation after a configuration
        // change, unlike the start-screen selection above.
        RateAppDialog.rateAppIfNeeded(this);

        MessageUtils.showProPrompt(this, null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.smstool, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
