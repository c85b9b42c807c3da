/*
 * Screen for sending one SMS to one or more comma-separated numbers, with a short grace period
 * during which the send can be called off. The send button checks the SEND_SMS permission, then
 * calls scheduleSms. That method validates both fields and arms an AlarmManager alarm five seconds
 * ahead, which starts SMSManagerService with the number, text and type as extras. The cancel
 * button rebuilds a matching PendingIntent with the same action, component and request code 0, so
 * AlarmManager can find and cancel that alarm while the scheduled time has not yet passed. Picking
 * a contact appends that contact's digits to the number field.
 */
package com.fennorex.droid.smstool.fragment.sms;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.model.NamedItem;
import com.fennorex.droid.smstool.model.SmsType;
import com.fennorex.droid.smstool.service.SMSManagerService;

import java.util.Calendar;

public class SendSmsFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback {

    private EditText phoneNumberField;
    private EditText messageField;

    private Button pickContactButton;
    private FloatingActionButton sendButton;
    private FloatingActionButton clearButton;
    private FloatingActionButton cancelButton;

    private NamedItem contactData;
    private View rootView;
    /**
     * Static, so the flag is shared by all instances of this fragment for the life of the process.
     * scheduleSms sets it, and the cancel button clears it on every press.
     */
    private static boolean scheduled = false;
    /**
     * Holds the moment the alarm fires, which is now plus five seconds. The cancel button compares
     * the current time against it to decide whether the send can still be stopped.
     */
    private Calendar scheduledTime = null;

    private FragmentInteractionListener listener;
    private Context context;

    private OnClickListener pickContactListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // setType clears the data URI given to the constructor, so the picker is chosen by the
            // phone item type alone. Request code 1 is what onActivityResult checks for.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(contactPickerIntent, 1);
        }
    };

    private OnClickListener clearListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only empties the fields; an alarm armed earlier stays pending.
            phoneNumberField.setText("");
            messageField.setText("");

            Snackbar.make(rootView, R.string.cleared, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.app_name, null).show();
        }
    };

    private OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null time or a cleared flag both mean no send armed by this fragment is known to
            // be pending.
            if (scheduledTime == null || !scheduled) {
                Toast.makeText(context, R.string.nothing_to_cancel, Toast.LENGTH_SHORT).show();
            }
            else {
                Calendar now = Calendar.getInstance();

                // If the alarm time has already passed, the service has been started, so only a
                // notice is shown and no cancel is attempted.
                if (now.before(scheduledTime)) {
                    String phoneNumber = phoneNumberField.getText().toString();
                    String textMessage = messageField.getText().toString();

                    // PendingIntents are matched by action, component, data and categories, not by
                    // extras. This intent must therefore use the same action and service class,
                    // and request code 0, as scheduleSms for the cancel to find the armed alarm.
                    Intent sendSMSServiceIntent = new Intent("START_SENDING_TOOL", null, context, SMSManagerService.class);
                    sendSMSServiceIntent.putExtra("phoneNumber", phoneNumber);
                    sendSMSServiceIntent.putExtra("textMessage", textMessage);
                    sendSMSServiceIntent.putExtra("addNotification", Boolean.FALSE);
                    sendSMSServiceIntent.putExtra("functionType", SmsType.SEND_SMS.getValue());

                    PendingIntent sendSMSServicePIntent
                            = PendingIntent.getService(context, 0, sendSMSServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.cancel(sendSMSServicePIntent);

                    Snackbar.make(rootView, R.string.canceled_in_time, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.app_name, null).show();
                } else {
                    Snackbar.make(rootView, R.string.canceled_not_in_time, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.app_name, null).show();
                }
            }
            // Reset whichever branch ran, so a second press reports that there is nothing to
            // cancel.
            scheduled = false;
        }
    };

    private OnClickListener sendListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the permission already granted, the message is scheduled at once; otherwise it
            // has to be obtained at runtime first.
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // True when the user has declined before without choosing never to be asked. In
                // that case an explanation dialog offering the settings screen is shown instead of
                // a new request.
                if (FragmentCompat.shouldShowRequestPermissionRationale(SendSmsFragment.this, Manifest.permission.SEND_SMS)) {
                    Runnable runnable = buildPermissionRunnable();

                    new Thread(runnable).start();
                } else {
                    // 666 is the request code matched in onRequestPermissionsResult, which
                    // schedules the message once the grant arrives.
                    FragmentCompat.requestPermissions(SendSmsFragment.this, new String[]{Manifest.permission.SEND_SMS}, 666);
                }
            } else {
                scheduleSms();
            }
        }

        private Runnable buildPermissionRunnable() {
            return new Runnable() {
                @Override
                public void run() {
                    // This worker thread has no Looper. prepare() gives it one for the dialog, and
                    // loop() keeps it delivering the dialog's events until it is dismissed.
                    Looper.prepare();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setMessage(context.getString(R.string.why_add_permission));
                    builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // onActivityResult reacts only to code 1, so returning from the
                            // settings screen triggers nothing, and the user presses send again.
                            startActivityForResult(i, 778);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Quitting this thread's Looper ends Looper.loop below, so the worker
                            // thread finishes once the dialog closes by either button or by being
                            // cancelled.
                            Looper.myLooper().quit();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    Looper.loop();
                }
            };
        }
    };

    /**
     * Fills contactData from the returned rows. If the cursor holds several rows, the last one
     * wins; with none, contactData stays a fresh empty NamedItem.
     */
    private void loadContact(Intent data) {
        contactData = new NamedItem();
        Cursor cursor = context.getContentResolver().query(data.getData(),
                null, null, null, null);

        while (cursor.moveToNext()) {
            String id = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            contactData.setId(Integer.valueOf(id));

            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

            String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

            contactData.setLabel(name);
            contactData.setValue(number);
        }
        cursor.close();
    }

    private void scheduleSms() {
        String phoneNumber = phoneNumberField.getText().toString();
        String textMessage = messageField.getText().toString();

        // The two checks run separately so each empty field gets its own error marker in one pass.
        // Nothing is scheduled while either field is empty.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(textMessage)) {
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumberField.setError(getString(R.string.required));
            }
            if (TextUtils.isEmpty(textMessage)) {
                messageField.setError(getString(R.string.required));
            }
        } else {
            Snackbar.make(rootView, R.string.cancel_time, Snackbar.LENGTH_LONG)
                    .setAction(R.string.app_name, null).show();

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent sendSMSServiceIntent = new Intent("START_SENDING_TOOL", null, context, SMSManagerService.class);
            sendSMSServiceIntent.putExtra("phoneNumber", phoneNumber);
            sendSMSServiceIntent.putExtra("textMessage", textMessage);
            sendSMSServiceIntent.putExtra("addNotification", Boolean.FALSE);
            sendSMSServiceIntent.putExtra("functionType", SmsType.SEND_SMS.getValue());

            // Request code 0 with FLAG_UPDATE_CURRENT means a repeated send reuses the same
            // PendingIntent and replaces its extras. Arming the alarm again replaces the earlier
            // one, so the latest text is what goes out.
            PendingIntent sendSMSServicePIntent
                    = PendingIntent.getService(context, 0, sendSMSServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            scheduledTime = Calendar.getInstance();

            // Sending is delayed by five seconds so it can still be cancelled
            Calendar when = Calendar.getInstance();
            // Calendar is lenient by default, so a seconds value past 59 rolls into the next
            // minute: 12:00:57 plus 5 becomes 12:01:02.
            when.set(Calendar.SECOND, when.get(Calendar.SECOND) + 5);
            scheduledTime.setTime(when.getTime());

            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    when.getTimeInMillis(),
                    0,
                    sendSMSServicePIntent);

            scheduled = true;
        }
    }

    private void initAds() {
        AdView mAdView = (AdView) rootView.findViewById(R.id.adViewSendSms);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    private void bindViews() {
        pickContactButton = (Button) rootView.findViewById(R.id.pickContact);

        sendButton = (FloatingActionButton) rootView.findViewById(R.id.sendSMS);
        clearButton = (FloatingActionButton) rootView.findViewById(R.id.clearSMS);
        cancelButton = (FloatingActionButton) rootView.findViewById(R.id.cancelSMS);

        phoneNumberField = (EditText) rootView.findViewById(R.id.text);
        messageField = (EditText) rootView.findViewById(R.id.textTouch);
    }

    private void bindListeners() {
        pickContactButton.setOnClickListener(pickContactListener);
        sendButton.setOnClickListener(sendListener);
        clearButton.setOnClickListener(clearListener);
        cancelButton.setOnClickListener(cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful contact pick is handled here; any other request code falls through.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadContact(data);

            String phoneNumberText = phoneNumberField.getText().toString();
            // Adds a separating comma only when the field is not empty and does not already end in
            // one. For example, "123" becomes "123,", while "" and "123," stay as they are.
            phoneNumberText += phoneNumberText.endsWith(",") || phoneNumberText.length() == 0 ? "" : ",";
            // \D removes every non-digit, so "(12) 345-67" becomes "1234567,". The trailing comma
            // readies the field for the next pick.
            phoneNumberText += contactData.getValue().replaceAll("\\D", "") + ",";
            phoneNumberField.setText(phoneNumberText);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrown with a message naming the activity, so a host without the interface fails as
        // soon as the fragment attaches.
        try {
            listener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            context = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound before listeners because bindListeners reads the fields that bindViews
        // fills.
        rootView = inflater.inflate(R.layout.fragment_send_sms, container, false);

        bindViews();
        bindListeners();
        initAds();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 666: {
                // An empty result array, which Android delivers when the request is interrupted,
                // is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scheduleSms();
                }
            }
        }
    }

    /**
     * Hosting activities must implement this marker interface, which onAttach enforces; it
     * declares no methods.
     */
    public interface FragmentInteractionListener {

    }

}
