/*
 * Drives the app under Robolectric, starting from the launcher intent. The tests cover the start
 * screen and its prompt, the navigation drawer and what each entry opens, restoring the screen on
 * recreation, back handling, the statistics cards fed from the DAOs, the rate-dialog rules kept in
 * the apprater preferences, and the period formatter. The static helpers launch, idle, settle,
 * select, snackbar and answerNo are shared with the other test classes. The main looper runs
 * nothing until a helper idles it, so every check on drawers, snackbars or fragment changes comes
 * after one of them.
 */
package com.fennorex.droid.smstool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennorex.droid.smstool.activity.SMSToolActivity;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.dao.ScheduleDao;
import com.fennorex.droid.smstool.dao.StatisticDao;
import com.fennorex.droid.smstool.fragment.forward.ForwardListFragment;
import com.fennorex.droid.smstool.fragment.schedule.ScheduleViewPagerFragment;
import com.fennorex.droid.smstool.fragment.sms.SendSmsFragment;
import com.fennorex.droid.smstool.fragment.statics.StaticsFragment;
import com.fennorex.droid.smstool.model.FlagValue;
import com.fennorex.droid.smstool.model.ForwardFilter;
import com.fennorex.droid.smstool.model.ScheduledSms;
import com.fennorex.droid.smstool.model.SmsStatistic;
import com.fennorex.droid.smstool.util.DateTimeFormatter;
import com.fennorex.droid.smstool.util.RateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, drawer, statistics screen, rate dialog and the period in words.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Starts the manifest's launcher activity as the launcher does. */
    static SMSToolActivity launch() {
        // Resolving the launch intent through the package manager also checks that the manifest
        // names SMSToolActivity as the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fennorex.droid.smstool");
        assertEquals(SMSToolActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() creates, starts and resumes the activity and makes it visible, so its views are
        // laid out and have sizes.
        return Robolectric.buildActivity(SMSToolActivity.class, launcher).setup().get();
    }

    /** Runs what is due on the main looper, frames and layouts too. */
    static void idle() {
        // Idling the paused looper for 100 ms runs the posted tasks and fragment commits that fall
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets a second pass and draws the screen, which moves the drawer's slide on to its end. */
    static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out with
        // width and height above 0, or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            root.draw(canvas);
        }
    }

    /** The text of the snackbar shown, once a second has let go one that showed before. */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    static void select(SMSToolActivity activity, int itemId) {
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction selects the item as a tap on the drawer entry would, so the
        // selection listener set on the NavigationView runs.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Answers no to the permission dialog that a screen shows after the given one, on a thread of
     * its own, and gives that thread time to end.
     */
    static Thread answerNo(AlertDialog shownBefore) throws InterruptedException {
        // Waits at most 250 × 20 ms = 5 s for a newer dialog to become the latest, because the
        // screen shows it from another thread.
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == shownBefore; i++) {
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This needs the SMS permissions. Open the settings to grant them?", message(dialog));
        // Dialog's mHandler is bound to the looper of the thread that built the dialog, which
        // gives the thread to join.
        Thread thread = ((Handler) ReflectionHelpers.getField(dialog, "mHandler")).getLooper().getThread();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // join waits at most 5 s; callers then assert that the thread is no longer alive.
        thread.join(5000);
        return thread;
    }

    @Test
    public void startShowsStatisticsAndTheProPromptAndCountsTheLaunch() {
        SMSToolActivity activity = launch();

        assertEquals(activity.getString(R.string.drawer_statics), activity.getSupportActionBar().getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof StaticsFragment);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertTrue(message(prompt).startsWith("The pro version has no ads"));
        // Robolectric gives each test fresh preferences, so the first launch makes launch_count 1.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void drawerEntriesOpenTheirScreensShareRateAndBuy() {
        SMSToolActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The navigation toggle is found as an ImageButton child of the toolbar, and every such
        // child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The three arrays are parallel: entry i must show title i and put screen i in
        // content_frame.
        int[] entries = { R.id.nav_sendsms, R.id.nav_forwardsms, R.id.nav_schedulesms, R.id.nav_statics };
        int[] titles = { R.string.drawer_sendsms, R.string.drawer_forwardsms, R.string.drawer_schedulesms, R.string.drawer_statics };
        Class<?>[] screens = { SendSmsFragment.class, ForwardListFragment.class, ScheduleViewPagerFragment.class, StaticsFragment.class };
        for (int i = 0; i < entries.length; i++) {
            select(activity, entries[i]);
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
            assertEquals(screens[i], activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
        // Selecting an entry closes the drawer; settle lets the slide finish before the check that
        // it is hidden.
        settle(activity);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        select(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must end with the app's package given as the id parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.fennorex.droid.smstool"));

        select(activity, R.id.nav_rate);
        assertEquals("Rate SMS Tool", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        select(activity, R.id.nav_buy);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("The pro version has no ads"));
    }

    @Test
    public void recreationKeepsTheChosenScreen() {
        // Built from a plain explicit intent, not through launch(), because only the fragment
        // restored after recreate() is checked here.
        ActivityController<SMSToolActivity> controller = Robolectric.buildActivity(SMSToolActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SMSToolActivity.class)).setup();
        int[] entries = { R.id.nav_sendsms, R.id.nav_forwardsms, R.id.nav_schedulesms };
        Class<?>[] screens = { SendSmsFragment.class, ForwardListFragment.class, ScheduleViewPagerFragment.class };
        for (int i = 0; i < entries.length; i++) {
            select(controller.get(), entries[i]);
            // recreate() saves state and rebuilds the activity, and controller.get() then returns
            // the new instance, so it is read again in every round.
            controller.recreate();
            idle();
            assertEquals(screens[i], controller.get().getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        SMSToolActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the first back press finds the drawer fully open.
        drawer.openDrawer(GravityCompat.START, false);

        // The first back press only closes the drawer; the second, with nothing open, finishes the
        // activity.
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statisticsShowTheStoredCountsAndTheirCardsOpenTheScreens() {
        // The rows are stored before launch, so the statistics screen reads them when it first
        // loads.
        android.content.Context context = RuntimeEnvironment.getApplication();
        ForwardFilter filter = new ForwardFilter();
        filter.setName("work");
        filter.setPatternType(ForwardFilter.PatternType.WORD.getValue());
        filter.setWordFromPattern("urgent");
        filter.setPhonesTo("555");
        filter.setActive(FlagValue.TRUE.getValue());
        new ForwardFilterDao(context).insert(filter);
        StatisticDao statistics = new StatisticDao(context);
        SmsStatistic forwarded = statistics.findByType(SmsStatistic.StatisticType.FORWARD);
        forwarded.setQtd(7);
        statistics.update(forwarded);
        ScheduledSms schedule = new ScheduledSms();
        schedule.setName("birthday");
        schedule.setPhonesTo("555");
        schedule.setMessage("happy birthday");
        schedule.setPreview("");
        schedule.setStatus(ScheduledSms.ScheduleStatus.TO_SEND.getValue());
        new ScheduleDao(context).insert(schedule);

        SMSToolActivity activity = launch();
        // The count of 1 comes from the one active stored filter and 7 from the FORWARD counter;
        // the schedule counts as pending because of its TO_SEND status.
        assertEquals("1 active filters, 7 SMS forwarded", ((TextView) activity.findViewById(R.id.qtdForward)).getText().toString());
        assertEquals("1 pending schedules, 0 SMS sent", ((TextView) activity.findViewById(R.id.qtdSchedule)).getText().toString());

        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.findViewById(R.id.cvForward).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ForwardListFragment);
        assertEquals(activity.getString(R.string.drawer_forwardsms), activity.getSupportActionBar().getTitle());
        assertTrue(navigationView.getMenu().findItem(R.id.nav_forwardsms).isChecked());

        // The statistics screen is selected again first, because the schedule card is on it.
        select(activity, R.id.nav_statics);
        activity.findViewById(R.id.cvSchedule).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ScheduleViewPagerFragment);
        assertTrue(navigationView.getMenu().findItem(R.id.nav_schedulesms).isChecked());
    }

    @Test
    public void rateDialogComesAfterThreeLaunchesAndThreeDaysUntilNoThanks() {
        SMSToolActivity activity = launch();
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        // launch already counted one launch and showed the pro prompt, so dialogs are counted from
        // here. The two calls below raise the count to 3 while the first launch is still recent,
        // so no dialog appears.
        int shown = ShadowAlertDialog.getShownDialogs().size();

        RateAppDialog.rateAppIfNeeded(activity);
        RateAppDialog.rateAppIfNeeded(activity);
        assertEquals("three launches within three days", shown, ShadowAlertDialog.getShownDialogs().size());

        // Moves the first launch back by 259,200,000 ms plus 1 s, just past three days. The next
        // call counts a fourth launch and shows the dialog.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 1000).apply();
        RateAppDialog.rateAppIfNeeded(activity);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("If you enjoy SMS Tool, please take a moment to rate it. Thanks!", message(rate));

        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        RateAppDialog.rateAppIfNeeded(activity);
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        // The count stays at 4: after No thanks, the check returns without counting.
        assertEquals(4, prefs.getLong("launch_count", 0));
    }

    @Test
    public void periodIsWrittenInWords() {
        Calendar from = Calendar.getInstance();
        // The start fields are fixed instead of taken from now, so the span crosses known month
        // lengths; the milliseconds cancel out because to is a clone.
        from.set(2026, Calendar.JANUARY, 1, 8, 0, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.YEAR, 1);
        to.add(Calendar.MONTH, 2);
        to.add(Calendar.DAY_OF_MONTH, 10);
        to.add(Calendar.HOUR_OF_DAY, 4);
        to.add(Calendar.MINUTE, 5);

        // The 10 days come out as 1 week and 3 days. Counts are written with two digits, and hours
        // and minutes as 04:05.
        assertEquals("01 year, 02 months, 01 week, 03 days and 04:05",
                new DateTimeFormatter(RuntimeEnvironment.getApplication()).formatPeriod(from, to));
    }
}
