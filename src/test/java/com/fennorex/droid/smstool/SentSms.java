/*
 * Shadow for SmsManager that appends every text sent, or every part of a multipart text, to the
 * static SENT list as "number: text". Robolectric's own handling still runs afterwards.
 * divideMessage splits by the GSM 7-bit sizes so that multipart sending can be checked. SENT is
 * shared by all tests and must be cleared before each one.
 */
package com.fennorex.droid.smstool;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's SmsManager, keeping every SMS sent ("number: text", a part each) instead of the
 * last one only. Robolectric has no SMS service to divide a text: this divides a 7-bit text as a
 * GSM phone does, in one SMS up to 160 characters, else in parts of 153.
 */
@Implements(SmsManager.class)
public class SentSms extends ShadowSmsManager {

    static final List<String> SENT = new ArrayList<String>();

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        // A 160-character text stays whole, while 161 characters give parts of 153 and 8. An empty
        // text gives an empty list.
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        SENT.add(destinationAddress + ": " + text);
        // Calling super keeps Robolectric's record of the last message as well.
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        for (String part : parts) {
            SENT.add(destinationAddress + ": " + part);
        }
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }
}
