/*
 * Collects a schedule's name, start date-time, recurrence, optional end date or end count,
 * recipients and message through form fields, and keeps a readable preview sentence in step with
 * them. On save it writes the schedule to the database and registers an alarm that starts the SMS
 * service. onCreate takes the host activity as context and, when the arguments carry "item_id",
 * loads the stored schedule. onCreateView then binds views, attaches listeners and fills the form
 * from that schedule. The start and end times live in two Calendar fields that the date and time
 * picker callbacks update and that validation, filling and the preview read. Saving runs in order:
 * validate, fill, insert or update, cancel any old alarm, set a new one, then leave the screen.
 */
package com.fennorex.droid.smstool.fragment.schedule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.dao.ScheduleDao;
import com.fennorex.droid.smstool.model.NamedItem;
import com.fennorex.droid.smstool.model.ScheduledSms;
import com.fennorex.droid.smstool.model.SmsType;
import com.fennorex.droid.smstool.util.MessageUtils;
import com.fennorex.droid.smstool.service.SMSManagerService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A fragment representing a single schedule item detail screen.
 */
public class ScheduleDetailFragment extends Fragment {

    /**
     * Request code sent with the contact picker intent; onActivityResult reads the result only
     * when this code comes back.
     */
    private static final int PICK_CONTACT_REQUEST = 4;

    private View rootView;
    private EditText scheduleNameField;
    private EditText dateScheduledField;
    private Button pickDateButton;
    private Spinner occurrenceTypeSpinner;
    private EditText occurrenceNumberField;
    private EditText scheduleEndDateField;
    private Button pickEndDateButton;
    private EditText occurrenceEndNumberField;
    private TextView schedulePreviewView;
    private EditText phoneToField;
    private Button pickContactButton;
    private EditText messageField;
    /**
     * Start date-time, set by the picker chain or by populateForm. It stays null until one of them
     * runs, which is why other code reads it only after checking that the date field is non-empty.
     */
    private Calendar startCalendar;
    /**
     * Optional end date-time. Null means no end date, and fillSchedule then stores 0. The key
     * listener on the end-count field resets it to null.
     */
    private Calendar endCalendar;
    private Context context;
    /**
     * Created lazily by getDao; use getDao rather than this field directly.
     */
    private ScheduleDao scheduleDao;
    /**
     * The schedule being edited. It is null for a new entry until fillSchedule creates it, and its
     * id stays null until the first insert.
     */
    private ScheduledSms schedule;
    /**
     * Bound from the host activity's view tree, not from rootView, so the host layout must contain
     * it.
     */
    private FloatingActionButton saveButton;
    /**
     * Contact filled by readContact; onActivityResult appends its number to the recipients field.
     */
    private NamedItem contact;

    //View.OnClickListener
    private View.OnClickListener pickContactListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Create intent to Open Contact Picker
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Show user only contacts w/ phone numbers
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // The chosen phone row comes back through onActivityResult under PICK_CONTACT_REQUEST.
            startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
        }
    };
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Closes the soft keyboard first, whether or not the form then passes.
            hideKeyboard();
            // Validation comes before fillSchedule, which reads startCalendar and the numeric
            // fields the checks cover.
            if (validateForm()) {
                fillSchedule();
                // Read before saveSchedule, because an insert assigns the id. Read afterwards, a
                // new schedule would look like an update, and updateAlarm would cancel and
                // re-identify an alarm that was never set.
                Boolean anUpdate = schedule.getId() != null;
                long idRowNew = saveSchedule();
                // -1 means the write failed and saveSchedule has already shown the error. The
                // alarm is then left untouched and the screen stays open.
                if (idRowNew != -1) {
                    updateAlarm(anUpdate);
                    //finish this activity, back to the previous one
                    getActivity().onBackPressed();
                }

            }
        }
    };
    //OnItemSelectedListener
    private AdapterView.OnItemSelectedListener occurrenceSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Field states are refreshed before the preview is rebuilt, so choosing Once clears
            // the repeat fields first and the preview reads them empty.
            refreshFieldStates();
            updatePreview();
        }

        // No action is needed when the selection goes away.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    //OnTimeSetListener
    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Last step of the start picker chain. startDateSetListener has already applied the
            // date, so only hour and minute are set here; the field then shows the result as a
            // medium date with a short time.
            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startCalendar.set(Calendar.MINUTE, minute);
            dateScheduledField.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(startCalendar.getTime()));
            updatePreview();
        }
    };
    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endCalendar.set(Calendar.MINUTE, minute);
            scheduleEndDateField.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(endCalendar.getTime()));
            // Choosing an end date clears the end count, so this path leaves only one end
            // condition filled.
            occurrenceEndNumberField.setText("");
            updatePreview();
        }
    };
    //OnDateSetListener
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // DatePicker reports the month zero-based, as Calendar.MONTH expects, so it is stored
            // unchanged.
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, month);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The time dialog opens preset to the calendar's current hour and minute. The field
            // and preview change only when a time is confirmed, so the calendar's date is already
            // updated even if the time dialog is dismissed.
            new TimePickerDialog(context, startTimeSetListener, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
        }
    };
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Same zero-based month handling as for the start date.
            endCalendar.set(Calendar.YEAR, year);
            endCalendar.set(Calendar.MONTH, month);
            endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The end time dialog runs endTimeSetListener, which also clears the end count.
            new TimePickerDialog(context, endTimeSetListener, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();
        }
    };
    private View.OnClickListener startDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Created lazily at the current time, so for a new schedule the dialog opens on today.
            if (startCalendar == null) {
                startCalendar = Calendar.getInstance();
            }
            new DatePickerDialog(context, startDateSetListener, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    };
    private View.OnClickListener endDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Also runs after clearEndDateKeyListener has reset the end calendar to null, so the
            // dialog then starts from now again.
            if (endCalendar == null) {
                endCalendar = Calendar.getInstance();
            }
            new DatePickerDialog(context, endDateSetListener, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    //end View.OnClickListener
    //View.OnKeyListener
    private View.OnKeyListener clearEndDateKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Runs on every key event in the end-count field, and each one wipes the end date, so
            // typing a count drops any end date.
            scheduleEndDateField.setText("");
            endCalendar = null;
            updatePreview();
            // Returning false leaves the key to the field, so the typed character is still
            // entered.
            return false;
        }
    };
    private View.OnKeyListener occurrenceNumberKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returns false so the field still handles the key normally.
            updatePreview();
            return false;
        }
    };


    /**
     * Uses the AlarmManager to start the SMS service at the date set by the user
     */
    private void scheduleAlarm() {

        // The intent's action is the schedule's cancel identifier. PendingIntent matching looks at
        // action, component and data but not extras, so this action is what lets cancelAlarm
        // rebuild a matching PendingIntent later.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //create an intent to send it to the sms service
        Intent sendSmsIntent = new Intent(schedule.getIdentifierToCancelSchedule(), null, context, SMSManagerService.class);
        // These extras are what SMSManagerService receives; the id comes from saveSchedule, which
        // sets it on insert.
        sendSmsIntent.putExtra("phoneNumber", schedule.getPhonesTo());
        sendSmsIntent.putExtra("textMessage", schedule.getMessage());
        sendSmsIntent.putExtra("addNotification", Boolean.TRUE);
        sendSmsIntent.putExtra("subjectNotification", getString(R.string.schedule_notification));
        sendSmsIntent.putExtra("idSchedule", schedule.getId());
        sendSmsIntent.putExtra("functionType", SmsType.SCHEDULE_SMS.getValue());
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its
        // identity but takes these new extras.
        PendingIntent pending = PendingIntent.getService(context, 0, sendSmsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP treats the stored start as wall-clock milliseconds and wakes the device at
        // that time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, schedule.getDateScheduled(), 0, pending);
    }

    private void cancelAlarm() {

        // Built with the same action and component as in scheduleAlarm, so the PendingIntent
        // matches the registered one; the repeated extras play no part in the match.
        Intent sendSmsIntent = new Intent(schedule.getIdentifierToCancelSchedule(), null, context, SMSManagerService.class);
        sendSmsIntent.putExtra("phoneNumber", schedule.getPhonesTo());
        sendSmsIntent.putExtra("textMessage", schedule.getMessage());
        sendSmsIntent.putExtra("addNotification", Boolean.TRUE);
        sendSmsIntent.putExtra("subjectNotification", getString(R.string.schedule_notification));
        sendSmsIntent.putExtra("idSchedule", schedule.getId());
        sendSmsIntent.putExtra("functionType", SmsType.SCHEDULE_SMS.getValue());
        PendingIntent pending = PendingIntent.getService(context, 0, sendSmsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancels the alarm registered under the current identifier, before that identifier is
        // replaced.
        alarmManager.cancel(pending);
        // then generate a new identifier and store it with the schedule
        String newIdentifier = ScheduledSms.generateIdentifier();
        // A fresh identifier means the alarm scheduleAlarm sets next carries a different action
        // from the cancelled one.
        schedule.setIdentifierToCancelSchedule(newIdentifier);
        // Written at once, because saveSchedule has already run by the time updateAlarm calls
        // this.
        getDao().updateCancelIdentifier(schedule);
    }

    /**
     * Copies the form into schedule, creating it with a new cancel identifier for a new entry. It
     * expects validateForm to have passed, so the start calendar is set and a repeat count is
     * present for non-Once types.
     */
    private void fillSchedule() {
        //Set the seconds always in zero
        startCalendar.set(Calendar.SECOND, 0);
        // The end calendar is optional, so its seconds are cleared only when it exists.
        if (endCalendar != null) {
            endCalendar.set(Calendar.SECOND, 0);
        }
        if (schedule == null) {
            schedule = new ScheduledSms();
            schedule.setIdentifierToCancelSchedule(ScheduledSms.generateIdentifier());
        }
        // Next send starts equal to the first send. For example, a picked time of 10:30 on a
        // calendar created at 09:12:37 would otherwise keep the 37 seconds.
        schedule.setDateScheduled(startCalendar.getTimeInMillis());
        schedule.setNextSchedule(startCalendar.getTimeInMillis());
        schedule.setName(scheduleNameField.getText().toString());
        schedule.setPhonesTo(phoneToField.getText().toString());
        schedule.setMessage(messageField.getText().toString());
        // Recurrence is stored as the spinner position. The occurrencies_type array order must
        // therefore match the ScheduledSms.Recurrence values that isOnce and isRecurring compare
        // against.
        schedule.setOccurrence(occurrenceTypeSpinner.getSelectedItemPosition());
        // Empty text is stored as null rather than parsed.
        if (!TextUtils.isEmpty(occurrenceNumberField.getText())) {
            schedule.setOccurrenceNumber(Integer.valueOf(occurrenceNumberField.getText().toString()));
        } else {
            schedule.setOccurrenceNumber(null);
        }
        // 0 marks no end date; populateForm reads 0 the same way when reloading.
        schedule.setDateEndSchedule((endCalendar != null) ? endCalendar.getTimeInMillis() : 0l);
        // The status goes back to to-send on every save, edits included.
        schedule.setStatus(ScheduledSms.ScheduleStatus.TO_SEND.getValue());

        // The end count follows the same empty-to-null rule as the repeat count.
        if (!TextUtils.isEmpty(occurrenceEndNumberField.getText())) {
            schedule.setOccurrenceEndSchedule(Integer.valueOf(occurrenceEndNumberField.getText().toString()));
        } else {
            schedule.setOccurrenceEndSchedule(null);
        }
        // set schedule preview
        schedule.setPreview(schedulePreviewView.getText().toString());

    }

    /**
     * Updates when the schedule already has an id; otherwise it inserts and puts the new row id on
     * the schedule so scheduleAlarm can pass it in the intent. The caller treats a result of -1 as
     * failure.
     */
    private long saveSchedule() {
        long newRowId;
        if (schedule.getId() != null) {
            newRowId = getDao().update(schedule);
        } else {
            newRowId = getDao().insert(schedule);
            schedule.setId((int) newRowId);
        }

        if (newRowId != -1) {
            // Success shows a short toast; failure shows a snackbar instead, and the row id is
            // returned either way.
            Toast.makeText(context, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        } else {
            Snackbar.make(rootView, R.string.error, Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.app_name), null).show();
        }

        return newRowId;
    }

    /**
     * Check all required field
     *
     * @return true, the form is valid
     */
    private boolean validateForm() {
        // Every field is checked rather than stopping at the first failure, so all missing values
        // are flagged together. Only a rejected recurrence skips the field checks.
        boolean areValid;
        // minute, hour and monthly occurrences are rejected with the pro message
        areValid = isRecurring();
        // For a rejected recurrence only the prompt appears, and no field gets an error mark.
        if (!areValid) {
            MessageUtils.showProPrompt(context, getString(R.string.pro_schedule_occur_text));
        } else {
            if (TextUtils.isEmpty(scheduleNameField.getText())) {
                scheduleNameField.setError(getString(R.string.required));
                areValid = false;
            }
            if (TextUtils.isEmpty(dateScheduledField.getText())) {
                dateScheduledField.setError(getString(R.string.required));
                areValid = false;
            } else {
                // Compares the full date-time with now. For example, a start of 09:00 today fails
                // once the clock has passed 09:00.
                Calendar now = Calendar.getInstance();
                if (now.after(startCalendar)) {
                    Snackbar.make(rootView, R.string.datetime_schedule_after_now_error, Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.app_name), null).show();
                    areValid = false;
                }
            }

            // A repeat count is required unless the type is Once; refreshFieldStates has already
            // emptied it in that case.
            if (!isOnce() && TextUtils.isEmpty(occurrenceNumberField.getText())) {
                occurrenceNumberField.setError(getString(R.string.required));
                areValid = false;
            }
            if (TextUtils.isEmpty(phoneToField.getText())) {
                phoneToField.setError(getString(R.string.required));
                areValid = false;
            }
            if (TextUtils.isEmpty(messageField.getText())) {
                messageField.setError(getString(R.string.required));
                areValid = false;
            }

            // Both fields being non-empty means both calendars were set by the pickers or
            // populateForm. An equal start and end passes, because after is strict.
            if (!TextUtils.isEmpty(dateScheduledField.getText()) && !TextUtils.isEmpty(scheduleEndDateField.getText())) {
                if (startCalendar.after(endCalendar)) {
                    Snackbar.make(rootView, R.string.datetime_schedule_after_end_error, Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.app_name), null).show();
                    areValid = false;
                }
            }
        }
        return areValid;
    }

    /**
     * True only when the spinner position is none of the minute, hour and monthly values; Once and
     * any other type pass.
     */
    private boolean isRecurring() {
        return occurrenceTypeSpinner.getSelectedItemPosition() != ScheduledSms.Recurrence.MINUTE.getValue()
                && occurrenceTypeSpinner.getSelectedItemPosition() != ScheduledSms.Recurrence.HOUR.getValue()
                && occurrenceTypeSpinner.getSelectedItemPosition() != ScheduledSms.Recurrence.MONTHLY.getValue();
    }

    /**
     * Queries the URI the picker returned. If several rows come back the last one wins, and with
     * none the contact keeps no id, name or number.
     */
    private void readContact(Intent intent) {
        contact = new NamedItem();
        Cursor cursor = context.getContentResolver().query(intent.getData(),
                null, null, null, null);

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            // The row's _ID text is parsed into the contact's integer id.
            contact.setId(Integer.valueOf(id));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            contact.setLabel(name);
            contact.setValue(number);
        }
        // Closed once every row has been read.
        cursor.close();

    }


    /**
     * Make sure we have a new alarm for sending messages.
     *
     * @param hasId True if edit, False for new
     */
    private void updateAlarm(Boolean hasId) {

        // Cancelling comes first because cancelAlarm also replaces the identifier, so
        // scheduleAlarm then builds its intent with the new one.
        if (hasId) {
            // Disable existing alarm
            cancelAlarm();
        }

        // Schedule new alarm
        scheduleAlarm();

    }

    /**
     * Rebuilds the whole sentence on every change: the start time if set, then either the once
     * text or the repeat count with its type name, followed by the end date, the end count, or the
     * forever text when neither end is given.
     */
    private void updatePreview() {
        StringBuilder builder = new StringBuilder(getString(R.string.text_schedule_preview_1));
        builder.append(" ");
        if (!TextUtils.isEmpty(dateScheduledField.getText())) {
            builder.append(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(startCalendar.getTime()));
            builder.append(" ");
        }
        if (isOnce()) {
            builder.append(getString(R.string.text_schedule_preview_once));
        } else {
            if (!TextUtils.isEmpty(occurrenceNumberField.getText())) {
                builder.append(getString(R.string.text_schedule_preview_2));
                builder.append(" ");
                builder.append(occurrenceNumberField.getText());
                builder.append(" ");
                // Indexes the names array by spinner position, so it needs at least as many
                // entries as occurrencies_type. For example, count 2 at position 3 appends "2" and
                // the fourth name.
                builder.append(getResources().getStringArray(R.array.occurrencies_type_names)[occurrenceTypeSpinner.getSelectedItemPosition()]);
                builder.append(" ");
            }
            if (!TextUtils.isEmpty(scheduleEndDateField.getText())) {
                builder.append(getString(R.string.text_schedule_preview_3));
                builder.append(" ");
                builder.append(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(endCalendar.getTime()));
            }
            // When both the end date and the end count hold text, both clauses are appended.
            if (!TextUtils.isEmpty(occurrenceEndNumberField.getText())) {
                builder.append(getString(R.string.text_schedule_preview_3));
                builder.append(" ");
                builder.append(occurrenceEndNumberField.getText());
                builder.append(" ");
                builder.append(getString(R.string.text_schedule_preview_4));
            }
            // The forever clause appears only when both end fields are empty.
            if (TextUtils.isEmpty(scheduleEndDateField.getText()) && TextUtils.isEmpty(occurrenceEndNumberField.getText())) {
                builder.append(getString(R.string.text_schedule_preview_3));
                builder.append(" ");
                builder.append(getString(R.string.text_schedule_preview_forever));
            }
        }
        // This text is what fillSchedule later stores as the schedule's preview.
        schedulePreviewView.setText(builder.toString());
    }

    /**
     * Set schedule for update
     */
    private void loadScheduleForEdit() {
        // Expects fragment arguments to be set. The key may map to null, which leaves schedule
        // null and titles the toolbar as a new schedule.
        if (getArguments().containsKey("item_id")) {
            // Load schedule from database
            String id = getArguments().getString("item_id");
            if (id != null) {
                // The id text must parse as an integer; findById's result may be null, and the
                // title code below handles that.
                schedule = getDao().findById(Integer.valueOf(id));
            }
            // The toolbar belongs to the host activity and may be missing from its layout, hence
            // the null check.
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.schedule_toolbar_layout);
            if (appBarLayout != null) {
                appBarLayout.setTitle((schedule != null) ? schedule.getName() : context.getString(R.string.new_schedule_definition));
            }
        }

    }

    /**
     * The spinner adapter is set first so that setSelection with the stored position has items to
     * select. Fields are filled only for a schedule with an id, and refreshFieldStates runs for
     * new and existing schedules alike.
     */
    private void populateForm() {
        // Populate occurrence spinner
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context,
                R.array.occurrencies_type, android.R.layout.simple_spinner_item);

        //Set simple spinner list
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //bind adapter to spinner
        occurrenceTypeSpinner.setAdapter(spinnerAdapter);

        if (schedule != null && schedule.getId() != null) {
            startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(schedule.getDateScheduled());
            //Set seconds to 0 in order to avoid issues with schedule
            startCalendar.set(Calendar.SECOND, 0);
            dateScheduledField.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(startCalendar.getTime()));

            // 0 means no end date was stored, matching fillSchedule.
            if (schedule.getDateEndSchedule() != 0) {
                endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(schedule.getDateEndSchedule());
                //Set seconds to 0 in order to avoid issues with schedule
                endCalendar.set(Calendar.SECOND, 0);
                scheduleEndDateField.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(endCalendar.getTime()));
            }
            // The remaining text fields are copied straight from the stored schedule.
            scheduleNameField.setText(schedule.getName());
            phoneToField.setText(schedule.getPhonesTo());
            messageField.setText(schedule.getMessage());

            // The stored occurrence is a spinner position, as written by fillSchedule.
            occurrenceTypeSpinner.setSelection(schedule.getOccurrence());

            // A stored count of null or 0 leaves the field empty.
            if (schedule.getOccurrenceNumber() != null && schedule.getOccurrenceNumber() != 0) {
                occurrenceNumberField.setText(String.valueOf(schedule.getOccurrenceNumber()));
            }

            if (schedule.getOccurrenceEndSchedule() != null && schedule.getOccurrenceEndSchedule() != 0) {
                occurrenceEndNumberField.setText(String.valueOf(schedule.getOccurrenceEndSchedule()));
            }
            // Shows the stored preview instead of rebuilding it.
            schedulePreviewView.setText(schedule.getPreview());
        }
        refreshFieldStates();

    }

    /**
     * For Once, disables the repeat and end inputs and empties their text, so validation and the
     * preview see them blank; any other type enables them again.
     */
    private void refreshFieldStates() {
        boolean once = isOnce();
        occurrenceNumberField.setEnabled(!once);

        scheduleEndDateField.setEnabled(!once);
        pickEndDateButton.setEnabled(!once);
        pickEndDateButton.setClickable(!once);
        // The end date button also swaps its icon to show the disabled state.
        pickEndDateButton.setBackgroundResource(once ? R.drawable.ic_calendar_disable : R.drawable.ic_calendar);
        occurrenceEndNumberField.setEnabled(!once);
        if (once) {
            occurrenceNumberField.setText("");
            scheduleEndDateField.setText("");
            occurrenceEndNumberField.setText("");
        }
    }

    private boolean isOnce() {
        // The null check covers calls made before bindViews has assigned the spinner.
        return occurrenceTypeSpinner != null && occurrenceTypeSpinner.getSelectedItemPosition() == ScheduledSms.Recurrence.ONCE.getValue();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs the fragment's view to exist; it is called only from the save click, which happens
        // after the view is created.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private ScheduleDao getDao() {
        // Built on first use with the context taken in onCreate.
        if (scheduleDao == null) {
            scheduleDao = new ScheduleDao(context);
        }
        return scheduleDao;
    }

    /**
     * Bind views listener
     */
    private void bindListeners() {

        //set spinner listener
        occurrenceTypeSpinner.setOnItemSelectedListener(occurrenceSelectedListener);

        // Both picker buttons start a date dialog that chains into a time dialog.
        pickDateButton.setOnClickListener(startDateClickListener);

        pickEndDateButton.setOnClickListener(endDateClickListener);

        // Typing an end count clears the end date, while picking an end date clears the count, so
        // each end condition replaces the other.
        occurrenceEndNumberField.setOnKeyListener(clearEndDateKeyListener);

        occurrenceNumberField.setOnKeyListener(occurrenceNumberKeyListener);
        pickContactButton.setOnClickListener(pickContactListener);
        // The save button is found in the host activity, so its listener is attached here along
        // with the fragment's own views.
        saveButton.setOnClickListener(saveListener);

    }

    /**
     * Get References of view
     */
    private void bindViews(View rootView) {
        // Every form view comes from the inflated layout, so this must run before bindListeners
        // and populateForm use them.
        scheduleNameField = (EditText) rootView.findViewById(R.id.scheduleName);

        dateScheduledField = (EditText) rootView.findViewById(R.id.dateScheduled);
        pickDateButton = (Button) rootView.findViewById(R.id.pickDateSchedule);

        occurrenceTypeSpinner = (Spinner) rootView.findViewById(R.id.occurrenceType);
        occurrenceNumberField = (EditText) rootView.findViewById(R.id.occurrenceNumber);

        scheduleEndDateField = (EditText) rootView.findViewById(R.id.scheduleEndDate);
        pickEndDateButton = (Button) rootView.findViewById(R.id.pickDateEndSchedule);

        occurrenceEndNumberField = (EditText) rootView.findViewById(R.id.occurrenceEndNumber);
        schedulePreviewView = (TextView) rootView.findViewById(R.id.schedulePreview);

        // sms to send
        phoneToField = (EditText) rootView.findViewById(R.id.schedulePhoneTo);

        pickContactButton = (Button) rootView.findViewById(R.id.schedulePickContactTo);

        messageField = (EditText) rootView.findViewById(R.id.textScheduleMessage);
        // save button
        saveButton = (FloatingActionButton) getActivity().findViewById(R.id.saveSchedule);
    }

    /**
     * Use the  Android framework to instantiate your fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(R.layout.schedule_fragment_item_detail, container, false);
        // Views are bound before listeners and form population, since both read these fields.
        bindViews(rootView);
        bindListeners();
        // populateForm runs after bindListeners, so the spinner listener is already attached when
        // the stored occurrence is selected.
        populateForm();

        return rootView;
    }

    /**
     * Handle the results the contact picker activity
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
            // Read the selected contact
            readContact(data);
            String phonesTo = phoneToField.getText().toString();
            // A separator is added only when the field has text that does not already end in a
            // comma. For example, "123" becomes "123," before the new number.
            if (!phonesTo.endsWith(",") && phonesTo.length() != 0) {
                phonesTo += ",";
            }
            // Remove Non-numeric values
            phonesTo += contact.getValue().replaceAll("\\D", "");
            // Each added number ends with a comma, so a later pick appends directly. For example,
            // picking "(12) 34-5" into an empty field gives "12345,".
            phonesTo += ",";
            phoneToField.setText(phonesTo);
        }
    }

    /**
     * Takes the host activity as context and loads the schedule to edit.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // The context is stored only when a host activity is present.
            context = getActivity();
        }
        // Runs before onCreateView, so populateForm sees the loaded schedule.
        loadScheduleForEdit();
    }

}
