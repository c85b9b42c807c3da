/*
 * Robolectric tests that drive the send screen through its buttons and run SMSManagerService
 * directly. They check the texts recorded by the SentSms shadow, the alarms held by
 * ShadowAlarmManager, and the snackbars, toasts and field errors. A send click does not send at
 * once: it sets an alarm, and the alarm's saved intent starts the service, which sends. Here
 * fireAlarm fires that alarm by hand. AppTest launches and navigates the screen, and
 * ContactsProvider answers the contact picker.
 */
package com.fennorex.droid.smstool;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.fennorex.droid.smstool.activity.SMSToolActivity;
import com.fennorex.droid.smstool.model.SmsType;
import com.fennorex.droid.smstool.service.SMSManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The send screen and the service that sends for every caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SentSms.class)
public class SendSmsTest {

    private Application app;
    /**
     * Shadow of the application's alarm service, where the alarms set by a send click can be
     * peeked at, counted and fired.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // SENT is static, so texts from an earlier test would stay in it and break the exact list
        // comparisons below.
        SentSms.SENT.clear();
    }

    /**
     * Selects the nav_sendsms entry and fills the numbers field (R.id.text) and the message field
     * (R.id.textTouch) without clicking anything, so each test decides which button to press.
     */
    private SMSToolActivity openSendScreen(String numbers, String message) {
        SMSToolActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.nav_sendsms);
        ((EditText) activity.findViewById(R.id.text)).setText(numbers);
        ((EditText) activity.findViewById(R.id.textTouch)).setText(message);
        return activity;
    }

    /** Runs the service with the intent of the next alarm, as the alarm does when it goes off. */
    private void fireAlarm() {
        // getNextScheduledAlarm removes the alarm from the shadow as it returns it, unlike
        // peekNextScheduledAlarm. With no alarm set, the next line throws a NullPointerException.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Flags 0 and start id 1 hand the saved intent to onStartCommand after create, as a
        // started service would get it.
        Robolectric.buildService(SMSManagerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void serviceSendsToEveryNumberALongTextInParts() {
        // 200 characters, over the 160 that SentSms.divideMessage keeps in one SMS, so it is split
        // into parts of 153 and 47.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            longText.append("0123456789");
        }
        // The numbers hold a space, an empty entry and a trailing comma. The expected list below
        // requires three sends, so the service must trim entries and skip empty ones.
        Intent intent = new Intent(app, SMSManagerService.class)
                .putExtra("phoneNumber", "111, 222,,333,")
                .putExtra("textMessage", longText.toString())
                .putExtra("addNotification", Boolean.FALSE)
                .putExtra("functionType", SmsType.SEND_SMS.getValue());
        Robolectric.buildService(SMSManagerService.class, intent).create().startCommand(0, 1);

        // The split point matches SentSms.divideMessage: 153 characters, then the remaining 47.
        String first = longText.substring(0, 153);
        String second = longText.substring(153);
        assertEquals(Arrays.asList("111: " + first, "111: " + second, "222: " + first, "222: " + second,
                "333: " + first, "333: " + second), SentSms.SENT);
        // With addNotification false, the service must post no notification.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void sendSetsTheAlarmWhoseIntentSendsTheSms() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SMSToolActivity activity = openSendScreen("555,666,", "see you");
        // Taken before the click, so the check below bounds the alarm to at least 4 s after this
        // moment and at most 5 s after the click returns.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.sendSMS).performClick();

        assertEquals(activity.getString(R.string.cancel_time), AppTest.snackbar(activity));
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= before + 4000 && at <= System.currentTimeMillis() + 5000);
        // The trailing comma in "555,666," must not produce a third send.
        fireAlarm();
        assertEquals(Arrays.asList("555: see you", "666: see you"), SentSms.SENT);
    }

    @Test
    public void cancelStopsThePendingAlarmInTimeOrSaysTooLateOrNothing() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SMSToolActivity activity = openSendScreen("555", "see you");
        // With nothing sent yet, cancel answers in a toast rather than a snackbar.
        activity.findViewById(R.id.cancelSMS).performClick();
        assertEquals(activity.getString(R.string.nothing_to_cancel), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.sendSMS).performClick();
        // Clearing empties both fields, so the next send is refused as required and sets no alarm.
        // The cancel that follows stops the alarm set by the first send.
        activity.findViewById(R.id.clearSMS).performClick();
        activity.findViewById(R.id.sendSMS).performClick();
        activity.findViewById(R.id.cancelSMS).performClick();
        assertEquals(activity.getString(R.string.canceled_in_time), AppTest.snackbar(activity));
        assertNull(alarms.peekNextScheduledAlarm());

        ((EditText) activity.findViewById(R.id.text)).setText("555");
        ((EditText) activity.findViewById(R.id.textTouch)).setText("see you");
        activity.findViewById(R.id.sendSMS).performClick();
        // Waits past the delay, so the cancel comes too late. The alarm stays in the shadow's list
        // because nothing here fires or removes it.
        Thread.sleep(5100);
        activity.findViewById(R.id.cancelSMS).performClick();
        assertEquals(activity.getString(R.string.canceled_not_in_time), AppTest.snackbar(activity));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void emptyFieldsAreRequiredAndSetNoAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SMSToolActivity activity = openSendScreen("", "");
        activity.findViewById(R.id.sendSMS).performClick();

        assertEquals(activity.getString(R.string.required), ((EditText) activity.findViewById(R.id.text)).getError());
        assertEquals(activity.getString(R.string.required), ((EditText) activity.findViewById(R.id.textTouch)).getError());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void clearEmptiesBothFields() {
        SMSToolActivity activity = openSendScreen("555", "see you");
        activity.findViewById(R.id.clearSMS).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.text)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.textTouch)).getText().toString());
        assertEquals(activity.getString(R.string.cleared), AppTest.snackbar(activity));
    }

    @Test
    public void withoutThePermissionSendAsksForItAndAGrantSends() {
        SMSToolActivity activity = openSendScreen("555", "see you");
        activity.findViewById(R.id.sendSMS).performClick();

        // Without SEND_SMS, the click asks for the permission, which Robolectric records as an
        // activity started for result. The screen uses request code 666.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(666, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS),
                Arrays.asList(request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertNull(alarms.peekNextScheduledAlarm());

        // The permission is granted first, then the result is delivered with the framework's
        // permission extras, so the screen's result callback goes on with the send and sets
        // exactly one alarm.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.SEND_SMS })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void afterADenialSendExplainsWhyOnAThreadThatEndsWithTheDialog() throws InterruptedException {
        SMSToolActivity activity = openSendScreen("555", "see you");
        // Once a rationale is due, the click shows an explaining dialog instead of requesting the
        // permission straight away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.sendSMS).performClick();

        // answerNo returns a thread, which must have ended once the dialog is answered. A refusal
        // must set no alarm.
        assertFalse(AppTest.answerNo(shown).isAlive());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void contactButtonAppendsTheNumbersDigitsAndAComma() {
        SMSToolActivity activity = openSendScreen("123", "");
        activity.findViewById(R.id.pickContact).performClick();
        // The picked number loses its brackets, spaces and dash, and is appended to the existing
        // "123" after a separating comma, with a comma after it.
        ContactsProvider.pick(activity, "(555) 010-2000");
        assertEquals("123,5550102000,", ((EditText) activity.findViewById(R.id.text)).getText().toString());
    }
}
