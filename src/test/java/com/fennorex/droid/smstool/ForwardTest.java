/*
 * Exercises forwarding end to end against a fresh database. The tests cover the list adapter and
 * its one-active switch, the permission prompts, the filter form's checks and contact picking, and
 * an incoming broadcast that goes through the receiver into SMSManagerService starts. SentSms is
 * installed as a shadow, and the tests compare its SENT list with entries written as number,
 * colon, text. setUp clears that list and grants SEND_SMS and RECEIVE_SMS, so each test starts
 * with both permissions. Helpers build filters, save them through ForwardFilterDao, open the list
 * through the drawer and encode PDUs, so the receiver parses real broadcasts.
 */
package com.fennorex.droid.smstool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fennorex.droid.smstool.activity.SMSToolActivity;
import com.fennorex.droid.smstool.activity.forward.ForwardItemDetailActivity;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.dao.StatisticDao;
import com.fennorex.droid.smstool.fragment.forward.ForwardItemListFragment;
import com.fennorex.droid.smstool.model.FlagValue;
import com.fennorex.droid.smstool.model.ForwardFilter;
import com.fennorex.droid.smstool.model.SmsStatistic;
import com.fennorex.droid.smstool.service.SMSManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forward filters: list, form, and the forwarding of an incoming SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SentSms.class)
public class ForwardTest {

    private Application app;
    private ForwardFilterDao filters;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        filters = new ForwardFilterDao(app);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        SentSms.SENT.clear();
    }

    /**
     * Only the field the type uses is set, so a PHONE filter has no word and a WORD filter has no
     * source numbers.
     */
    static ForwardFilter filter(String name, ForwardFilter.PatternType type, String pattern, String phonesTo, FlagValue active) {
        ForwardFilter filter = new ForwardFilter();
        filter.setName(name);
        filter.setPatternType(type.getValue());
        if (type == ForwardFilter.PatternType.PHONE) {
            filter.setPhonesFrom(pattern);
        } else {
            filter.setWordFromPattern(pattern);
        }
        filter.setPhonesTo(phonesTo);
        filter.setActive(active.getValue());
        return filter;
    }

    private int save(ForwardFilter filter) {
        // The DAO returns the new row's id, which is used to load the filter again after the UI
        // changes it.
        return filters.insert(filter).intValue();
    }

    private ListView openList(SMSToolActivity activity) {
        AppTest.select(activity, R.id.nav_forwardsms);
        android.app.Fragment screen = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // The list sits in a child fragment of the forward screen, so it is found through the
        // child fragment manager.
        ListView list = ((ForwardItemListFragment) screen.getChildFragmentManager().findFragmentById(R.id.forward_item_list)).getListView();
        // populateItems lays out the ListView's rows, so getChildAt returns bound rows without a
        // real draw.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFiltersAndItsSwitchKeepsOneActive() {
        int byPhone = save(filter("family", ForwardFilter.PatternType.PHONE, "34567", "555,", FlagValue.FALSE));
        int byWord = save(filter("work", ForwardFilter.PatternType.WORD, "urgent", "777,", FlagValue.TRUE));
        SMSToolActivity activity = AppTest.launch();
        ListView list = openList(activity);

        // Rows come in insertion order: family first, then work.
        View first = list.getChildAt(0);
        assertEquals(Arrays.asList("family", "34567", "555,"),
                Arrays.asList(text(first, R.id.filterName), text(first, R.id.filterPattern), text(first, R.id.filterPhonesTo)));
        assertEquals("urgent", text(list.getChildAt(1), R.id.filterPattern));
        assertEquals(View.GONE, activity.findViewById(R.id.imageEmptyList).getVisibility());

        ((Switch) first.findViewById(R.id.filterActive)).setChecked(true);
        // Checking the first switch ran setActive, which stored family as active and turned work
        // off in the database and in memory; repopulating rebinds the rows, so the second switch
        // shows off.
        shadowOf(list).populateItems();
        assertEquals(FlagValue.TRUE.getValue(), (int) filters.findById(byPhone).getActive());
        assertEquals(FlagValue.FALSE.getValue(), (int) filters.findById(byWord).getActive());
        assertFalse(((Switch) list.getChildAt(1).findViewById(R.id.filterActive)).isChecked());

        ((Switch) list.getChildAt(0).findViewById(R.id.filterActive)).setChecked(false);
        // Turning the only active filter off leaves none active, because turning one off never
        // turns another on.
        assertEquals(0, filters.countActive());
    }

    @Test
    public void withoutThePermissionsOpeningAndAddExplainWhyOnThreadsThatEndWithTheDialog() throws InterruptedException {
        // With RECEIVE_SMS denied, opening the forward screen and tapping add each show the
        // permission dialog from a thread of its own.
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);
        SMSToolActivity activity = AppTest.launch();
        // Remembered so that answerNo waits for a dialog newer than the launch prompt.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        AppTest.select(activity, R.id.nav_forwardsms);
        assertFalse(AppTest.answerNo(shown).isAlive());

        shown = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.addForwardFilter).performClick();
        assertFalse(AppTest.answerNo(shown).isAlive());
        // After the answer no, the filter form is never started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        SMSToolActivity activity = AppTest.launch();
        openList(activity);
        // Idling lets the list apply its empty state before the visibility checks.
        AppTest.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageEmptyList).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forwardScrollView).getVisibility());
    }

    @Test
    public void tapOpensTheFilterAndLongPressDeletesItAfterAsking() {
        int id = save(filter("family", ForwardFilter.PatternType.PHONE, "34567", "555,", FlagValue.FALSE));
        SMSToolActivity activity = AppTest.launch();
        ListView list = openList(activity);

        // A tap starts the detail screen with the row's id as the string extra item_id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForwardItemDetailActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(String.valueOf(id), edit.getStringExtra("item_id"));

        // The long press goes straight to the listener; confirming the dialog deletes the filter.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_delete_filter_diolog), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        assertTrue(filters.findAll().isEmpty());
    }

    private ForwardItemDetailActivity openForm(Intent intent) {
        ActivityController<ForwardItemDetailActivity> controller = Robolectric.buildActivity(ForwardItemDetailActivity.class, intent);
        // setup() creates, starts and resumes the form, so its views are ready for typing and
        // clicks.
        return controller.setup().get();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void addButtonOpensANewFilterThatIsSavedInactive() {
        SMSToolActivity activity = AppTest.launch();
        openList(activity);
        activity.findViewById(R.id.addForwardFilter).performClick();
        ForwardItemDetailActivity form = openForm(shadowOf(activity).getNextStartedActivity());

        form.findViewById(R.id.radioWord).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.wordPattern).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.phonePattern).getVisibility());
        type(form, R.id.name, "work");
        type(form, R.id.wordPattern, "don't panic");
        type(form, R.id.phoneTo, "555,");
        form.findViewById(R.id.fab).performClick();

        ForwardFilter saved = filters.findAll().get(0);
        // The apostrophe is dropped before saving: "don't panic" is stored as "dont panic".
        assertEquals("dont panic", saved.getWordFromPattern());
        assertEquals(ForwardFilter.PatternType.WORD.getValue(), (int) saved.getPatternType());
        // A new filter is saved inactive.
        assertEquals(FlagValue.FALSE.getValue(), (int) saved.getActive());
        assertTrue(form.isFinishing());
    }

    @Test
    public void formEditsDeletesAndPicksContacts() {
        int id = save(filter("family", ForwardFilter.PatternType.PHONE, "34567", "555,", FlagValue.TRUE));
        Intent intent = new Intent(app, ForwardItemDetailActivity.class).putExtra("item_id", String.valueOf(id));
        ForwardItemDetailActivity form = openForm(intent);
        assertEquals("family", ((EditText) form.findViewById(R.id.name)).getText().toString());
        assertEquals("34567", ((EditText) form.findViewById(R.id.phonePattern)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.deleteButton).getVisibility());

        form.findViewById(R.id.pickContactTo).performClick();
        ContactsProvider.pick(form, "+1 (555) 010-2000");
        // A picked number is kept as digits only and appended with a trailing comma: "+1 (555)
        // 010-2000" becomes 15550102000, added after the existing "555,".
        assertEquals("555,15550102000,", ((EditText) form.findViewById(R.id.phoneTo)).getText().toString());
        form.findViewById(R.id.pickContact).performClick();
        ContactsProvider.pick(form, "0800 11");
        // The source picker does the same on the phone pattern: "0800 11" becomes 080011.
        assertEquals("34567,080011,", ((EditText) form.findViewById(R.id.phonePattern)).getText().toString());

        form.findViewById(R.id.fab).performClick();
        ForwardFilter saved = filters.findById(id);
        assertEquals("555,15550102000,", saved.getPhonesTo());
        // Saving an edit keeps the filter active.
        assertEquals(FlagValue.TRUE.getValue(), (int) saved.getActive());

        form = openForm(intent);
        // On an existing filter, the delete button removes it with no confirmation and closes the
        // form.
        form.findViewById(R.id.deleteButton).performClick();
        assertTrue(filters.findAll().isEmpty());
        assertTrue(form.isFinishing());
    }

    @Test
    public void formChecksEachFieldInTurnAndAPhonePatternWithoutNumbersIsPro() {
        // Each tap of save stops at the first missing input, in order: name, pattern type,
        // destination, word. A PHONE pattern with no source numbers ends in a pro dialog instead
        // of a save.
        ForwardItemDetailActivity form = openForm(new Intent(app, ForwardItemDetailActivity.class));
        EditText name = (EditText) form.findViewById(R.id.name);
        form.findViewById(R.id.fab).performClick();
        assertEquals(form.getString(R.string.required), name.getError());

        type(form, R.id.name, "work");
        form.findViewById(R.id.fab).performClick();
        // The pattern type has no text field to mark, so its error appears as a snackbar.
        assertEquals(form.getString(R.string.required_patterntype), AppTest.snackbar(form));

        form.findViewById(R.id.radioWord).performClick();
        form.findViewById(R.id.fab).performClick();
        assertEquals(form.getString(R.string.required), ((EditText) form.findViewById(R.id.phoneTo)).getError());

        type(form, R.id.phoneTo, "555");
        form.findViewById(R.id.fab).performClick();
        assertEquals(form.getString(R.string.required), ((EditText) form.findViewById(R.id.wordPattern)).getError());

        // With PHONE chosen and the source list empty, saving shows the pro dialog; nothing is
        // stored and the form stays open.
        form.findViewById(R.id.radioPhone).performClick();
        form.findViewById(R.id.fab).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(form.getString(R.string.pro_forward_number_from)));
        assertTrue(filters.findAll().isEmpty());
        assertFalse(form.isFinishing());
    }

    /** A GSM SMS-DELIVER PDU from an international number, with a 7-bit text. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // The address length is the number of digits, not of bytes.
        out.write(from.length());
        out.write(0x91);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits go two to a byte with the second digit in the high nibble, and an odd count
            // is padded with F. Example: 15550134567 becomes 15550134567F, and its first byte is
            // 0x51.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x00);
        byte[] timestamp = { 0x62, 0x21, 0x51, 0x01, 0x00, 0x00, 0x00 };
        out.write(timestamp, 0, timestamp.length);
        // The user data length is the character count, each character taken as one septet.
        out.write(text.length());
        int bits = 0;
        int septets = 0;
        for (char c : text.toCharArray()) {
            // Each character's value is packed as 7 bits after the bits already held. Example:
            // "hi" (0x68, 0x69) gives 0x68 | 0x69 << 7 = 0x34E8, so 0xE8 is written and 6 bits
            // (0x34) remain.
            septets |= c << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(septets & 0xFF);
                septets >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            // Bits left over from the last septets go out as a final byte, such as 0x34 for "hi".
            out.write(septets);
        }
        return out.toByteArray();
    }

    /** Broadcasts an incoming SMS and runs the service for each start the receiver makes. */
    private int receive(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        // The pdus extra holds one PDU per part, so a two-part message arrives as one broadcast.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        AppTest.idle();
        int starts = 0;
        // Every start the receiver asked for is run in order, and the count returned is how many
        // starts the broadcast caused.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; starts++) {
            assertEquals(SMSManagerService.class.getName(), start.getComponent().getClassName());
            // startCommand calls onStartCommand directly, so sending and counting finish before
            // the next start is read.
            Robolectric.buildService(SMSManagerService.class, start).create().startCommand(0, 1);
        }
        return starts;
    }

    @Test
    public void incomingSmsIsForwardedByTheActiveMatchingFilter() {
        save(filter("work", ForwardFilter.PatternType.WORD, "urgent", "555,666,", FlagValue.TRUE));

        // The two parts are joined with a newline into one text, which a single start sends to
        // each of the filter's two numbers.
        assertEquals(1, receive("15550134567", "urgent: call", "me back"));

        assertEquals(Arrays.asList("555: urgent: call\nme back", "666: urgent: call\nme back"), SentSms.SENT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.forward_notification), shadowOf(notification).getContentTitle());
        // FORWARD is counted once per start, not per number: two numbers received the text, and
        // the counter is 1.
        assertEquals(1, (int) new StatisticDao(app).findByType(SmsStatistic.StatisticType.FORWARD).getQtd());
    }

    @Test
    public void filtersMatchBySendersLastDigitsOrByWordAndOnlyWhenActive() {
        save(filter("family", ForwardFilter.PatternType.PHONE, "34567,99999", "555", FlagValue.TRUE));
        // A PHONE filter with no source numbers matches any sender.
        save(filter("any number", ForwardFilter.PatternType.PHONE, "", "556", FlagValue.TRUE));
        save(filter("work", ForwardFilter.PatternType.WORD, "urgent", "777", FlagValue.TRUE));
        save(filter("off", ForwardFilter.PatternType.WORD, "hello", "888", FlagValue.FALSE));

        // The sender 34567 matches family through its source numbers and also matches any number;
        // "hello" would match only the inactive filter, which is left out.
        List<ForwardFilter> matched = filters.findMatching(new ForwardFilter("34567", "hello there"));
        assertEquals(Arrays.asList("family", "any number"), names(matched));
        // The word match ignores case and works across lines: URGENT in the two-line text matches
        // urgent.
        matched = filters.findMatching(new ForwardFilter("11111", "it's URGENT\nnow"));
        assertEquals(Arrays.asList("any number", "work"), names(matched));

        // 4930123 matches neither of family's numbers, and "hello" hits only the inactive filter,
        // so only the any-number filter forwards, with one start to 556.
        assertEquals(1, receive("4930123", "hello"));
        assertEquals(Arrays.asList("556: hello"), SentSms.SENT);
    }

    private static List<String> names(List<ForwardFilter> matched) {
        String[] names = new String[matched.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = matched.get(i).getName();
        }
        return Arrays.asList(names);
    }
}
