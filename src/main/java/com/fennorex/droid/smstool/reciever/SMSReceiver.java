/*
 * Handles incoming SMS broadcasts by joining the bodies of all received parts into one text and
 * reducing the first part's sender address to digits. It builds a ForwardFilter from a trailing
 * slice of that number and asks ForwardFilterDao for matching filters. For each match, it starts
 * SMSManagerService with the text and that filter's target numbers. The DAO is created on first
 * use and kept on the receiver instance.
 */
package com.fennorex.droid.smstool.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.model.ForwardFilter;
import com.fennorex.droid.smstool.model.SmsType;
import com.fennorex.droid.smstool.service.SMSManagerService;

import java.util.List;

public class SMSReceiver extends BroadcastReceiver {

	private ForwardFilterDao database;
	
	/**
	 * Lazily creates the DAO with the first context passed in, then reuses it for later calls on
	 * this instance.
	 */
	private ForwardFilterDao getDatabase(Context context) {
		if (database == null) {
			database = new ForwardFilterDao(context);
		}

		return database;
	}
	
	private void forwardMessage(Context context, String from, String textMessage) {
		ForwardFilter receivedMessage;
		
		// Match on the last 5 digits of the sender, falling back to 4, then to the whole number
		try {
			// A negative start index throws, which drives the fallback: "12345678" gives "45678",
			// "1234" fails at 5 and gives "1234", and "123" fails twice and is used whole.
			receivedMessage = new ForwardFilter(from.substring(from.length() - 5, from.length()), textMessage);
		} catch (IndexOutOfBoundsException indexE) {
			try {
				receivedMessage = new ForwardFilter(from.substring(from.length() - 4, from.length()), textMessage);
			} catch (IndexOutOfBoundsException indexE2) {
				receivedMessage = new ForwardFilter(from, textMessage);
			}
		}
		
		List<ForwardFilter> forwardMessageTo = getDatabase(context).findMatching(receivedMessage);
		
		if (!forwardMessageTo.isEmpty()) {
			for (ForwardFilter forwardFilter : forwardMessageTo) {
				// Starts one service per matching filter, passing that filter's phonesTo value
				// unchanged.
				startForwardService(context, forwardFilter.getPhonesTo(), textMessage);
			}
		}
	}
	
	private void startForwardService(Context context, String phoneNumber, String textMessage) {
		Intent sendIntent = new Intent(context, SMSManagerService.class);
		sendIntent.putExtra("phoneNumber", phoneNumber);
		sendIntent.putExtra("textMessage", textMessage);
		sendIntent.putExtra("addNotification", true);
		sendIntent.putExtra("subjectNotification", context.getString(R.string.forward_notification));
		sendIntent.putExtra("functionType", SmsType.FORWARD_SMS.getValue());
		context.startService(sendIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the data (SMS data) bound to intent
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			StringBuilder str = new StringBuilder();
			String phoneNumber = null;
			if (bundle != null) {
				
				// Retrieve the SMS Messages received
				Object[] pdus = (Object[]) bundle.get("pdus");
				// A missing "pdus" extra yields an empty array, so the loop is skipped.
				msgs = new SmsMessage[pdus != null ? pdus.length : 0];

				// For every SMS message received
				for (int i = 0; i < msgs.length; i++) {
					// Convert Object array
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					// Sender's phone number
					phoneNumber = i == 0 ? msgs[i].getOriginatingAddress() : phoneNumber;
					str.append(msgs[i].getMessageBody());
					
					// Parts are separated by a newline, with none after the last one.
					if (i != msgs.length - 1) {
						// new line
						str.append("\n");
					}
				}
				
				String textMessage = str.toString();
				// Removes every non-digit character, so "+1-23" becomes "123" before suffix
				// matching.
				phoneNumber = phoneNumber.replaceAll("\\D", "");
				forwardMessage(context, phoneNumber, textMessage);
			}
		}
	}
}
