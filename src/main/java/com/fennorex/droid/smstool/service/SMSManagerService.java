/*
 * Handles each send request as a started service, one pass per start. onStartCommand sends a
 * schedule start to sendSchedule and every other start to send, and counts forward sends in the
 * statistics. sendSchedule loads the schedule by id and uses its stored next time to tell a due
 * send from a cancel. After a due send, scheduleNext either marks the schedule finished or arms
 * the alarm again with the very intent that started it. START_NOT_STICKY means a killed service is
 * not restarted with a null intent.
 */
package com.fennorex.droid.smstool.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.fennorex.droid.smstool.dao.ScheduleDao;
import com.fennorex.droid.smstool.dao.StatisticDao;
import com.fennorex.droid.smstool.model.ScheduledSms;
import com.fennorex.droid.smstool.model.SmsStatistic;
import com.fennorex.droid.smstool.model.SmsType;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sends the SMS of every caller: the send screen and the schedules through their alarms, the
 * forward receiver and the pending list through startService. Extras: phoneNumber (numbers
 * separated by commas), textMessage, addNotification, subjectNotification, idSchedule and
 * functionType (an SmsType value).
 */
public class SMSManagerService extends Service {

    private static final String TAG = SMSManagerService.class.getName();

    /**
     * Calendar field of each ScheduledSms.Recurrence, indexed by its value; ONCE has none.
     */
    private static final int[] RECURRENCE_FIELDS = { -1, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
            Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start without functionType is treated as a plain send.
            int functionType = intent.getIntExtra("functionType", SmsType.SEND_SMS.getValue());
            if (functionType == SmsType.SCHEDULE_SMS.getValue()) {
                sendSchedule(intent);
            } else {
                send(intent.getStringExtra("phoneNumber"), intent.getStringExtra("textMessage"), intent);
                if (functionType == SmsType.FORWARD_SMS.getValue()) {
                    countSent(SmsStatistic.StatisticType.FORWARD);
                }
            }
        }
        // stopSelf(startId) stops the service only if no later start has arrived, so overlapping
        // starts each still get their own pass.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Sends the text to every number, a long text in parts. An empty part, such as the one after
     * the trailing comma the contact pickers leave, is no number.
     */
    private void send(String phoneNumbers, String textMessage, Intent intent) {
        SmsManager smsManager = SmsManager.getDefault();
        // The text is divided once for all numbers; more than one part means it does not fit a
        // single SMS.
        ArrayList<String> parts = smsManager.divideMessage(textMessage);
        // Example: "555, 666" splits into "555" and " 666", and trim makes the second "666".
        for (String number : phoneNumbers.split(",")) {
            number = number.trim();
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            if (parts.size() > 1) {
                smsManager.sendMultipartTextMessage(number, null, parts, null, null);
            } else {
                smsManager.sendTextMessage(number, null, textMessage, null, null);
            }
        }
        if (intent.getBooleanExtra("addNotification", false)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(intent.getStringExtra("subjectNotification"))
                    .setContentText(textMessage)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The current time in milliseconds, cut to int, is the notification id, so
            // notifications posted at different moments normally get different ids and do not
            // replace one another.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    /**
     * Reads the stored counter for the type, adds one and writes it back; a stored row must exist
     * for the type.
     */
    private void countSent(SmsStatistic.StatisticType type) {
        StatisticDao statisticDao = new StatisticDao(this);
        SmsStatistic statistic = statisticDao.findByType(type);
        statistic.setQtd(statistic.getQtd() + 1);
        statisticDao.update(statistic);
    }

    /**
     * A schedule whose next send time is still ahead was started by the pending list's cancel: it
     * is not sent and ends as ERROR. A due one is sent and, unless it has ended, armed again for
     * its next time.
     */
    private void sendSchedule(Intent intent) {
        ScheduleDao scheduleDao = new ScheduleDao(this);
        // The id defaults to 0 when the extra is absent; if the loaded schedule has no id, nothing
        // is sent or stored.
        ScheduledSms schedule = scheduleDao.findById(intent.getIntExtra("idSchedule", 0));
        if (schedule.getId() == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(schedule.getNextSchedule());
        // Example: with a stored next time of 10:00, an alarm firing at 10:00:00.2 is not before
        // it, so the schedule is sent; a start at 09:30 is before it, so the schedule is marked
        // ERROR.
        if (now.before(next)) {
            schedule.setStatus(ScheduledSms.ScheduleStatus.ERROR.getValue());
        } else {
            try {
                send(schedule.getPhonesTo(), schedule.getMessage(), intent);
                countSent(SmsStatistic.StatisticType.SCHEDULE);
                // scheduleNext gets the stored send time, not now, so an alarm that fires late
                // does not shift the later times.
                scheduleNext(schedule, next, intent);
            } catch (RuntimeException e) {
                // A runtime failure from sending, counting or arming again marks the schedule
                // ERROR, and the update below still runs.
                Log.e(TAG, "Schedule " + schedule.getId() + " was not sent", e);
                schedule.setStatus(ScheduledSms.ScheduleStatus.ERROR.getValue());
            }
        }
        // Every path past the id check stores the schedule, with the status or next time set
        // above.
        scheduleDao.update(schedule);
    }

    /**
     * ONCE is SENT after its send. Otherwise nextSchedule moves on by occurrenceNumber units, and
     * the alarm is armed again with the same intent, so that a later cancel still matches it;
     * past dateEndSchedule, or once occurrenceEndSchedule sends are made, the schedule is SENT.
     */
    private void scheduleNext(ScheduledSms schedule, Calendar sentAt, Intent intent) {
        if (schedule.getOccurrence() == ScheduledSms.Recurrence.ONCE.getValue()) {
            schedule.setStatus(ScheduledSms.ScheduleStatus.SENT.getValue());
            return;
        }
        // Example: a HOUR_OF_DAY recurrence with occurrenceNumber 2 moves each step on by two
        // hours.
        int field = RECURRENCE_FIELDS[schedule.getOccurrence()];
        int step = schedule.getOccurrenceNumber();

        // Sends made so far: the start, and each step from it up to this send.
        int sends = 1;
        Calendar occurrence = Calendar.getInstance();
        occurrence.setTimeInMillis(schedule.getDateScheduled());
        // Example: start 08:00, step 2 hours, sentAt 12:00. The loop steps to 10:00 (sends 2) and
        // to 12:00 (sends 3), then stops, so the sends are 08:00, 10:00 and 12:00. With
        // occurrenceEndSchedule 3 the schedule becomes SENT.
        while (occurrence.before(sentAt)) {
            occurrence.add(field, step);
            sends++;
        }

        // next is a copy because sentAt is the caller's calendar.
        Calendar next = (Calendar) sentAt.clone();
        next.add(field, step);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(schedule.getDateEndSchedule());

        // A dateEndSchedule of 0 means no end date, and an occurrenceEndSchedule of 0 or less
        // means no count limit. Example: with an end of 13:00 and a next time of 14:00, next is
        // after end, so the schedule is SENT.
        if ((schedule.getDateEndSchedule() != 0 && next.after(end))
                || (schedule.getOccurrenceEndSchedule() > 0 && sends >= schedule.getOccurrenceEndSchedule())) {
            schedule.setStatus(ScheduledSms.ScheduleStatus.SENT.getValue());
        } else {
            schedule.setNextSchedule(next.getTimeInMillis());
            // Request code 0 with an equal intent and FLAG_UPDATE_CURRENT gives a PendingIntent
            // equal to one made before from that intent, and AlarmManager replaces any alarm
            // already set with an equal PendingIntent.
            PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), 0, pending);
        }
    }
}
