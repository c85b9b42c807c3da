/*
 * Robolectric tests for the SMS scheduling feature: the two-tab schedule screen, the add/edit
 * form, what the send service does when an alarm fires, and cancelling, deleting and clearing
 * schedules. Rows are written straight through ScheduleDao, and alarms are read back from the
 * shadow AlarmManager. Messages that would go out are captured in the SentSms shadow's static
 * list. Because that list and the database outlive a single call, setUp clears the list and grants
 * SEND_SMS before each test. Helpers build due schedules, rebuild the intent the app arms its
 * alarms with, and run it through SMSManagerService so its effect on the stored row can be
 * checked.
 */
package com.fennorex.droid.smstool;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennorex.droid.smstool.activity.SMSToolActivity;
import com.fennorex.droid.smstool.activity.schedule.ScheduleItemDetailActivity;
import com.fennorex.droid.smstool.dao.ScheduleDao;
import com.fennorex.droid.smstool.dao.StatisticDao;
import com.fennorex.droid.smstool.model.ScheduledSms;
import com.fennorex.droid.smstool.model.SmsStatistic;
import com.fennorex.droid.smstool.model.SmsType;
import com.fennorex.droid.smstool.service.SMSManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule screen, its form, the sending on time, cancel and history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SentSms.class)
public class ScheduleTest {

    /**
     * Application under Robolectric; its shadow grants or denies permissions and records the
     * services started.
     */
    private Application app;
    /**
     * Reads and writes the same schedule table the screens and the service use, so tests can seed
     * rows and check results.
     */
    private ScheduleDao schedules;
    /**
     * Shadow of the system AlarmManager, used to read which alarms the app armed or cancelled.
     */
    private ShadowAlarmManager alarms;

    /**
     * SENT is a static list shared by all tests, so it is emptied here or counts like the 4 below
     * would carry over. The permission grant lets sends go through unless a test denies it.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        schedules = new ScheduleDao(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SentSms.SENT.clear();
    }

    /**
     * Inserts a one-time schedule to 555 with the given status and returns it with the id that
     * insert assigned. Message and preview embed the name so rows can be told apart.
     */
    private ScheduledSms schedule(String name, ScheduledSms.ScheduleStatus status) {
        ScheduledSms schedule = new ScheduledSms();
        schedule.setName(name);
        schedule.setPhonesTo("555,");
        schedule.setMessage("hello " + name);
        schedule.setPreview("preview of " + name);
        schedule.setOccurrence(ScheduledSms.Recurrence.ONCE.getValue());
        schedule.setStatus(status.getValue());
        // The remainder keeps the sign of hashCode, so the suffix falls anywhere from 99001 to
        // 100999. Distinct names usually give distinct identifiers.
        schedule.setIdentifierToCancelSchedule("START_SCHEDULE_TOOL;" + (100000 + name.hashCode() % 1000));
        schedule.setId(schedules.insert(schedule).intValue());
        return schedule;
    }

    /** The list view on a page of the pager, once laid out. */
    private static ListView list(ViewPager pager, int page) {
        // Relies on the pager's children being in page order, with page 0 for pending and page 1
        // for history.
        ListView list = (ListView) pager.getChildAt(page).findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Reads the name shown in a row, which is how the tests check which schedule lands in which
     * list.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.scheduleRowName)).getText().toString();
    }

    /**
     * Runs twice so the test also checks that the tabs and pages are rebuilt after leaving for
     * statistics, where they are hidden and removed.
     */
    @Test
    public void screenShowsPendingAndHistoryTabsAgainAfterLeaving() {
        schedule("pending", ScheduledSms.ScheduleStatus.TO_SEND);
        schedule("sent", ScheduledSms.ScheduleStatus.SENT);
        SMSToolActivity activity = AppTest.launch();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);

        for (int visit = 0; visit < 2; visit++) {
            AppTest.select(activity, R.id.nav_schedulesms);
            ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
            assertEquals(View.VISIBLE, tabs.getVisibility());
            assertEquals("Pending", tabs.getTabAt(0).getText().toString());
            assertEquals("History", tabs.getTabAt(1).getText().toString());
            // Both pages must exist as children, because list(pager, 1) reads the history page
            // without scrolling to it.
            assertEquals(2, pager.getChildCount());
            assertEquals("pending", name(list(pager, 0), 0));
            assertEquals("sent", name(list(pager, 1), 0));

            AppTest.select(activity, R.id.nav_statics);
            assertEquals(View.GONE, tabs.getVisibility());
            assertEquals(0, tabs.getTabCount());
        }
    }

    /**
     * With SEND_SMS denied, the add button must not open the form.
     */
    @Test
    public void withoutThePermissionAddExplainsWhyOnAThreadThatEndsWithTheDialog() throws InterruptedException {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        SMSToolActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.nav_schedulesms);
        // The dialog is fetched right after the screen opens and before the add click, and this is
        // the dialog the test answers no to.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.addSchedule).performClick();

        // answerNo hands back a Thread, and the test expects it to have finished once the dialog
        // is answered.
        assertFalse(AppTest.answerNo(shown).isAlive());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Makes a TO_SEND schedule of the given recurrence, named after it, that is due at next. Both
     * the start date and the next time are set, so the service steps on from that instant.
     */
    private ScheduledSms due(ScheduledSms.Recurrence recurrence, Integer every, Calendar next) {
        ScheduledSms schedule = schedule(recurrence.name(), ScheduledSms.ScheduleStatus.TO_SEND);
        schedule.setOccurrence(recurrence.getValue());
        schedule.setOccurrenceNumber(every);
        schedule.setDateScheduled(next.getTimeInMillis());
        schedule.setNextSchedule(next.getTimeInMillis());
        schedules.update(schedule);
        return schedule;
    }

    /** The intent ScheduleDetailFragment arms its alarm with. */
    private Intent alarmIntent(ScheduledSms schedule) {
        // The action is the schedule's cancel identifier, so an alarm armed with this intent
        // matches the one the app cancels. idSchedule and functionType tell the service which row
        // to update and that this is a scheduled send.
        return new Intent(schedule.getIdentifierToCancelSchedule(), null, app, SMSManagerService.class)
                .putExtra("phoneNumber", schedule.getPhonesTo())
                .putExtra("textMessage", schedule.getMessage())
                .putExtra("addNotification", Boolean.TRUE)
                .putExtra("subjectNotification", app.getString(R.string.schedule_notification))
                .putExtra("idSchedule", schedule.getId())
                .putExtra("functionType", SmsType.SCHEDULE_SMS.getValue());
    }

    /**
     * Starts the service with flags 0 and start id 1, then reloads the row from the database. The
     * test assumes the work is done when startCommand returns. A missing idSchedule extra looks up
     * id 0.
     */
    private ScheduledSms run(Intent intent) {
        Robolectric.buildService(SMSManagerService.class, intent).create().startCommand(0, 1);
        return schedules.findById(intent.getIntExtra("idSchedule", 0));
    }

    private static Calendar at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current seconds and millis, so the result is exactly hour:00:00.000
        // and comparisons in the recurrence test are exact.
        calendar.clear();
        calendar.set(year, month, day, hour, 0, 0);
        return calendar;
    }

    /**
     * Shifts now by amount on field. Seconds and millis are zeroed because the pickers can only
     * set the day, hour and minute.
     */
    private static Calendar fromNow(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * setup() drives the activity through create, start and resume, so its views are populated
     * from the intent.
     */
    private static ScheduleItemDetailActivity openForm(Intent intent) {
        return Robolectric.buildActivity(ScheduleItemDetailActivity.class, intent).setup().get();
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String field(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static void choose(Activity form, ScheduledSms.Recurrence recurrence) {
        ((Spinner) form.findViewById(R.id.occurrenceType)).setSelection(recurrence.getValue());
        AppTest.idle();
    }

    /** Picks a day with the date dialog, then a time with the time dialog that follows it. */
    private static void pickDate(Activity form, int button, Calendar when) {
        // Each idle lets the dialog's callback run, so that the time dialog exists before it is
        // fetched and the form's date text is updated at the end.
        form.findViewById(button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePickerDialog months are both zero-based, so the value passes
        // through unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
    }

    /** Opens the form from the add button and fills it in, without saving. */
    private static ScheduleItemDetailActivity fillNew(SMSToolActivity activity, ScheduledSms.Recurrence recurrence,
            String every, String endCount, Calendar start, String numbers) {
        // Drives the real add button, so the form is opened by the intent the screen itself
        // builds. An empty endCount leaves the schedule without an end count.
        AppTest.select(activity, R.id.nav_schedulesms);
        activity.findViewById(R.id.addSchedule).performClick();
        ScheduleItemDetailActivity form = openForm(shadowOf(activity).getNextStartedActivity());
        type(form, R.id.scheduleName, "plants");
        choose(form, recurrence);
        type(form, R.id.occurrenceNumber, every);
        type(form, R.id.occurrenceEndNumber, endCount);
        pickDate(form, R.id.pickDateSchedule, start);
        type(form, R.id.schedulePhoneTo, numbers);
        type(form, R.id.textScheduleMessage, "water the plants");
        return form;
    }

    /**
     * Calls the long-click listener directly and then picks an entry from the options dialog. On
     * pending rows, option 0 cancels and 1 deletes. On history rows, 0 reschedules and 1 deletes.
     */
    private static void longPress(ListView list, int row, int option) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        AppTest.idle();
    }

    /**
     * A daily schedule every 2 days ending after 3 sends; the live preview must describe it before
     * saving.
     */
    @Test
    public void addButtonOpensTheFormWhoseSaveStoresAndArmsTheSchedule() {
        Calendar start = fromNow(Calendar.DAY_OF_MONTH, 1);
        ScheduleItemDetailActivity form = fillNew(AppTest.launch(), ScheduledSms.Recurrence.DAILY, "2", "3", start, "555,");
        assertTrue(field(form, R.id.schedulePreview).startsWith("Sends on "));
        assertTrue(field(form, R.id.schedulePreview).endsWith(" and every 2 days until 3 sends"));
        form.findViewById(R.id.saveSchedule).performClick();

        assertEquals(form.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        ScheduledSms saved = schedules.findByStatus(ScheduledSms.ScheduleStatus.TO_SEND).get(0);
        // Compared in whole seconds because the stored time only has to agree with the picked
        // minute.
        assertEquals(start.getTimeInMillis() / 1000, saved.getNextSchedule() / 1000);
        assertEquals(3, (int) saved.getOccurrenceEndSchedule());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(saved.getNextSchedule(), alarm.getTriggerAtMs());
        // The armed alarm carries the stored cancel identifier as its action, which is what lets a
        // later cancel find it.
        assertEquals(saved.getIdentifierToCancelSchedule(), shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    /**
     * Editing an existing row updates it in place, but saving gives it a new cancel identifier.
     * Exactly one alarm, carrying that new identifier, is armed.
     */
    @Test
    public void tapOpensAPendingScheduleAndSavingItArmsANewIdentifier() {
        ScheduledSms stored = schedule("plants", ScheduledSms.ScheduleStatus.TO_SEND);
        stored.setDateScheduled(fromNow(Calendar.DAY_OF_MONTH, 2).getTimeInMillis());
        schedules.update(stored);
        SMSToolActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.nav_schedulesms);
        ListView pending = list((ViewPager) activity.findViewById(R.id.container), 0);
        pending.performItemClick(pending.getChildAt(0), 0, 0);
        ScheduleItemDetailActivity form = openForm(shadowOf(activity).getNextStartedActivity());
        assertEquals("plants", field(form, R.id.scheduleName));
        assertEquals("555,", field(form, R.id.schedulePhoneTo));

        type(form, R.id.textScheduleMessage, "water them");
        form.findViewById(R.id.saveSchedule).performClick();

        ScheduledSms saved = schedules.findById(stored.getId());
        assertEquals("water them", saved.getMessage());
        assertNotEquals(stored.getIdentifierToCancelSchedule(), saved.getIdentifierToCancelSchedule());
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(saved.getIdentifierToCancelSchedule(), shadowOf(armed.get(0).operation).getSavedIntent().getAction());
    }

    @Test
    public void dueAlarmSendsAndArmsTheNextTimeWhichTheListsCancelStops() {
        SMSToolActivity activity = AppTest.launch();
        // Weekly every 1 week with no end count, to two numbers, starting two minutes from now.
        ScheduleItemDetailActivity form = fillNew(activity, ScheduledSms.Recurrence.WEEKLY, "1", "", fromNow(Calendar.MINUTE, 2), "555,666");
        form.findViewById(R.id.saveSchedule).performClick();

        // the time comes
        ScheduledSms schedule = schedules.findByStatus(ScheduledSms.ScheduleStatus.TO_SEND).get(0);
        // Moves the saved schedule one minute into the past so the service treats it as due. The
        // alarm armed at save time is then replayed by hand.
        Calendar due = fromNow(Calendar.MINUTE, -1);
        schedule.setDateScheduled(due.getTimeInMillis());
        schedule.setNextSchedule(due.getTimeInMillis());
        schedules.update(schedule);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        schedule = run(shadowOf(alarm.operation).getSavedIntent());

        // Every comma-separated number receives the message, and SentSms records each send as
        // number, colon, text.
        assertEquals(Arrays.asList("555: water the plants", "666: water the plants"), SentSms.SENT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.schedule_notification),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        assertEquals(1, (int) new StatisticDao(app).findByType(SmsStatistic.StatisticType.SCHEDULE).getQtd());
        // Weekly with step 1: the next time is the due time plus exactly one week, the row stays
        // TO_SEND, and the new alarm fires at that time.
        due.add(Calendar.WEEK_OF_YEAR, 1);
        assertEquals(due.getTimeInMillis(), schedule.getNextSchedule());
        assertEquals(ScheduledSms.ScheduleStatus.TO_SEND.getValue(), (int) schedule.getStatus());
        assertEquals(due.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Leaving and coming back reloads the lists from the database.
        AppTest.select(activity, R.id.nav_statics);
        AppTest.select(activity, R.id.nav_schedulesms);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        longPress(list(pager, 0), 0, 0);
        // Cancelling from the list removes the alarm at once and starts the service with an intent
        // of its own.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertNull(alarms.peekNextScheduledAlarm());
        schedule = run(cancel);
        // Running the cancel intent marks the row ERROR without sending anything, so SENT still
        // holds only the first two messages and the row moves to history.
        assertEquals(ScheduledSms.ScheduleStatus.ERROR.getValue(), (int) schedule.getStatus());
        assertEquals(2, SentSms.SENT.size());
        AppTest.select(activity, R.id.nav_statics);
        AppTest.select(activity, R.id.nav_schedulesms);
        assertEquals("plants", name(list((ViewPager) activity.findViewById(R.id.container), 1), 0));
    }

    @Test
    public void nextTimeMovesOnByTheStepOfEachRecurrence() {
        // Index i pairs with Recurrence.fromValue(i + 1), minute through yearly, each with a step
        // of 3. For example, the monthly case adds 3 months to the 31st, and Calendar.add clamps
        // the result to the last day of a 30-day month.
        int[] fields = { Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR,
                Calendar.MONTH, Calendar.YEAR };
        for (int i = 0; i < fields.length; i++) {
            // Rebuilt on every pass because next.add below changes it in place.
            Calendar next = at(2026, Calendar.JANUARY, 31, 10);
            ScheduledSms schedule = run(alarmIntent(due(ScheduledSms.Recurrence.fromValue(i + 1), 3, next)));
            next.add(fields[i], 3);
            assertEquals(ScheduledSms.Recurrence.fromValue(i + 1).name(), next.getTimeInMillis(), schedule.getNextSchedule());
        }
    }

    @Test
    public void aSendEndsTheScheduleOnceItsEndIsReachedOrMarksItErrorWhenItFails() {
        // A one-time schedule is SENT after its single send.
        ScheduledSms once = due(ScheduledSms.Recurrence.ONCE, null, fromNow(Calendar.MINUTE, -1));
        assertEquals(ScheduledSms.ScheduleStatus.SENT.getValue(), (int) run(alarmIntent(once)).getStatus());

        // Daily, due two days ago, ending 30 hours ago. The next step lands about 24 hours ago,
        // which is past the end, so the schedule finishes as SENT.
        ScheduledSms untilDate = due(ScheduledSms.Recurrence.DAILY, 1, fromNow(Calendar.DAY_OF_MONTH, -2));
        untilDate.setDateEndSchedule(fromNow(Calendar.HOUR_OF_DAY, -30).getTimeInMillis());
        schedules.update(untilDate);
        assertEquals(ScheduledSms.ScheduleStatus.SENT.getValue(), (int) run(alarmIntent(untilDate)).getStatus());

        // Yearly with an end count of 2: the first run keeps it TO_SEND and the second finishes
        // it.
        ScheduledSms twice = due(ScheduledSms.Recurrence.YEARLY, 1, fromNow(Calendar.YEAR, -5));
        twice.setOccurrenceEndSchedule(2);
        schedules.update(twice);
        assertEquals(ScheduledSms.ScheduleStatus.TO_SEND.getValue(), (int) run(alarmIntent(twice)).getStatus());
        assertEquals(ScheduledSms.ScheduleStatus.SENT.getValue(), (int) run(alarmIntent(twice)).getStatus());
        // 1 one-time send, plus 1 until-date send, plus 2 counted sends, gives 4, each to the
        // single number 555.
        assertEquals(4, SentSms.SENT.size());

        ScheduledSms empty = due(ScheduledSms.Recurrence.ONCE, null, fromNow(Calendar.MINUTE, -1));
        empty.setMessage("");
        schedules.update(empty);
        // An empty message fails, so the row becomes ERROR and the statistic stays at 4, because
        // failed sends are not counted.
        assertEquals(ScheduledSms.ScheduleStatus.ERROR.getValue(), (int) run(alarmIntent(empty)).getStatus());
        assertEquals(4, (int) new StatisticDao(app).findByType(SmsStatistic.StatisticType.SCHEDULE).getQtd());
    }

    @Test
    public void pendingDeleteAsksCancelsTheAlarmAndDeletesTheRow() {
        ScheduledSms stored = schedule("plants", ScheduledSms.ScheduleStatus.TO_SEND);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Arms an alarm directly, with the same kind of intent the form uses, so deleting must
        // cancel it. PendingIntent matching ignores extras and compares action, component and
        // request code.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fromNow(Calendar.DAY_OF_MONTH, 1).getTimeInMillis(),
                android.app.PendingIntent.getService(app, 0, alarmIntent(stored), android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        SMSToolActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.nav_schedulesms);
        longPress(list((ViewPager) activity.findViewById(R.id.container), 0), 0, 1);

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_delete_scheduled_diolog), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        // The DAO hands back an object with a null id, rather than null, when the row is gone.
        assertNull(schedules.findById(stored.getId()).getId());
        assertNull(alarms.peekNextScheduledAlarm());
        // With the only pending row deleted, the empty-list image is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageScheduleEmptyList).getVisibility());
    }

    @Test
    public void historyTapsSayNothingLongPressOffersRescheduleAndDeleteAndTheMenuClearsAll() {
        schedule("sent", ScheduledSms.ScheduleStatus.SENT);
        schedule("failed", ScheduledSms.ScheduleStatus.ERROR);
        schedule("pending", ScheduledSms.ScheduleStatus.TO_SEND);
        SMSToolActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.nav_schedulesms);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // Shows the history page so its list is laid out before it is read.
        pager.setCurrentItem(1);
        AppTest.idle();
        ListView history = list(pager, 1);
        // Only SENT and ERROR rows appear in history, in the order shown here. The pending row
        // stays on the other tab.
        assertEquals(Arrays.asList("sent", "failed"), Arrays.asList(name(history, 0), name(history, 1)));

        history.performItemClick(history.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.nothing_history_click), ShadowToast.getTextOfLatestToast());
        longPress(history, 0, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(app.getString(R.string.pro_reschedule_text)));
        // Deleting the failed row leaves the sent row untouched.
        longPress(history, 1, 1);
        assertEquals(1, schedules.findByStatus(ScheduledSms.ScheduleStatus.SENT).size());
        assertTrue(schedules.findByStatus(ScheduledSms.ScheduleStatus.ERROR).isEmpty());

        // Rebuilds the toolbar menu so that the clear-history item with id 1 is present.
        activity.invalidateOptionsMenu();
        AppTest.idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.clear_history), toolbar.getMenu().findItem(1).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(1, 0);
        // Clearing removes pending rows as well as sent ones.
        assertTrue(schedules.findByStatus(ScheduledSms.ScheduleStatus.SENT).isEmpty());
        assertTrue(schedules.findByStatus(ScheduledSms.ScheduleStatus.TO_SEND).isEmpty());
    }

    @Test
    public void formRefusesProRepeatsMissingFieldsAPastStartAndAnEndBeforeTheStart() {
        ScheduleItemDetailActivity form = openForm(new Intent(app, ScheduleItemDetailActivity.class));
        // Choosing minute, hour or monthly repeats and saving brings up the pro dialog. It is
        // dismissed so the next iteration reads its own dialog.
        for (ScheduledSms.Recurrence pro : new ScheduledSms.Recurrence[] { ScheduledSms.Recurrence.MINUTE,
                ScheduledSms.Recurrence.HOUR, ScheduledSms.Recurrence.MONTHLY }) {
            choose(form, pro);
            form.findViewById(R.id.saveSchedule).performClick();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .contains(app.getString(R.string.pro_schedule_occur_text)));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }

        choose(form, ScheduledSms.Recurrence.WEEKLY);
        // Saving an empty weekly form marks every required field with the same error text.
        form.findViewById(R.id.saveSchedule).performClick();
        for (int id : new int[] { R.id.scheduleName, R.id.dateScheduled, R.id.occurrenceNumber, R.id.schedulePhoneTo,
                R.id.textScheduleMessage }) {
            assertEquals(app.getString(R.string.required), ((EditText) form.findViewById(id)).getError());
        }

        type(form, R.id.scheduleName, "plants");
        type(form, R.id.occurrenceNumber, "1");
        type(form, R.id.schedulePhoneTo, "555");
        type(form, R.id.textScheduleMessage, "water");
        // Once the fields are filled, a start one minute in the past is rejected with a snackbar.
        pickDate(form, R.id.pickDateSchedule, fromNow(Calendar.MINUTE, -1));
        form.findViewById(R.id.saveSchedule).performClick();
        assertEquals(app.getString(R.string.datetime_schedule_after_now_error), AppTest.snackbar(form));

        // A valid start with an end a day earlier is rejected too. Nothing is stored, and the form
        // stays open.
        pickDate(form, R.id.pickDateSchedule, fromNow(Calendar.DAY_OF_MONTH, 2));
        pickDate(form, R.id.pickDateEndSchedule, fromNow(Calendar.DAY_OF_MONTH, 1));
        form.findViewById(R.id.saveSchedule).performClick();
        assertEquals(app.getString(R.string.datetime_schedule_after_end_error), AppTest.snackbar(form));
        assertTrue(schedules.findByStatus(ScheduledSms.ScheduleStatus.TO_SEND).isEmpty());
        assertFalse(form.isFinishing());
    }
}
