/*
 * Stores scheduled SMS entries in the schedule table and maps each row to a ScheduledSms through
 * readRow, whose indexes follow the columns array. Each public method opens the database, runs one
 * query or write, and closes it again. Entries are selected by status through findByStatus and
 * countToSend. The cancel identifier can be rewritten on its own with updateCancelIdentifier.
 */
package com.fennorex.droid.smstool.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fennorex.droid.smstool.model.ScheduledSms;
import com.fennorex.droid.smstool.db.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDao extends BaseDao {

	/**
	 * readRow reads by position, so this order must match its indexes, from 0 for _id to 12 for
	 * identifierToCancelSchedule.
	 */
	private String[] columns = { 
			"_id", 
			"name", 
			"dateScheduled", 
			"phonesTo",
			"message",
			"occurrence",
			"occurrenceNumber",
			"dateEndSchedule",
			"occurrenceEndSchedule",
			"status",
			"preview",
			"nextSchedule",
			"identifierToCancelSchedule" 
	};
	
	public ScheduleDao(Context context) {
		super(context);
	}

	/**
	 * Dates are read with getLong because the model keeps them as long values.
	 */
	private ScheduledSms readRow(Cursor cursor) {
		ScheduledSms scheduled = new ScheduledSms();
		scheduled.setId(cursor.getInt(0));
		scheduled.setName(cursor.getString(1));
		scheduled.setDateScheduled(cursor.getLong(2));	
		scheduled.setPhonesTo(cursor.getString(3));
		scheduled.setMessage(cursor.getString(4));
		scheduled.setOccurrence(cursor.getInt(5));
		scheduled.setOccurrenceNumber(cursor.getInt(6));
		scheduled.setDateEndSchedule(cursor.getLong(7));
		scheduled.setOccurrenceEndSchedule(cursor.getInt(8));
		scheduled.setStatus(cursor.getInt(9));
		scheduled.setPreview(cursor.getString(10));
		scheduled.setNextSchedule(cursor.getLong(11));
		scheduled.setIdentifierToCancelSchedule(cursor.getString(12));
		return scheduled;
	}

	/**
	 * Returns a new, empty ScheduledSms with a null id, never null, when id is null, zero or not
	 * found.
	 */
	public ScheduledSms findById(Integer id) {
		ScheduledSms scheduled = new ScheduledSms();
		if (id != null && id.compareTo(0) != 0) {
			open();
			Cursor cursor = db.query("schedule", columns, "_id = " + id, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				scheduled = readRow(cursor);
			}
			cursor.close();
			close();
		}
		return scheduled;
	}

	/**
	 * Only a null object is rejected, returning -1. Null Integer fields are written as SQL NULL,
	 * and dates never set are written as 0. The result is the new row id, or -1 if the insert
	 * fails.
	 */
	public Long insert(Object obj) {
		ScheduledSms scheduledSms = (ScheduledSms) obj;
		long insertId = -1l;
		if (scheduledSms != null) {
			open();
			ContentValues values = new ContentValues();
			values.put("name", scheduledSms.getName());
			values.put("dateScheduled", scheduledSms.getDateScheduled());
			values.put("phonesTo", scheduledSms.getPhonesTo());
			values.put("message", scheduledSms.getMessage());
			
			values.put("occurrence", scheduledSms.getOccurrence());
			values.put("occurrenceNumber", scheduledSms.getOccurrenceNumber());
			
			values.put("dateEndSchedule", scheduledSms.getDateEndSchedule());
			values.put("occurrenceEndSchedule", scheduledSms.getOccurrenceEndSchedule());
			
			values.put("status", scheduledSms.getStatus());
			values.put("preview", scheduledSms.getPreview());
			values.put("nextSchedule", scheduledSms.getNextSchedule());
			values.put("identifierToCancelSchedule", scheduledSms.getIdentifierToCancelSchedule());
			
			insertId = db.insert("schedule", null, values);
			close();
		}
		return insertId;
	}

	public void delete(Object obj) {
		ScheduledSms sms = (ScheduledSms) obj;
		if (sms != null && sms.getId() != null) {
			open();
			db.delete("schedule", "_id = " + sms.getId(), null);
			close();
		}
	}

	/**
	 * Ordering by _id DESC puts the most recently inserted rows first. A null status returns an
	 * empty list without opening the database.
	 */
	public List<ScheduledSms> findByStatus(ScheduledSms.ScheduleStatus status) {
		List<ScheduledSms> result = new ArrayList<ScheduledSms>();
		if (status != null) {
			open();
			Cursor cursor = db.query("schedule",
					columns,
					"status = " + status.getValue(), null, null, null, 
					"_id DESC ");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(readRow(cursor));
				cursor.moveToNext();
			}
			cursor.close();
			close();
		}
		return result;
	}

	/**
	 * A null where clause deletes every row of the schedule table.
	 */
	public void clearAll() {
		open();
		db.delete("schedule", null, null);
		close();
	}

	/**
	 * Writes only identifierToCancelSchedule for the row with this id and leaves the rest of the
	 * row as stored.
	 */
	public void updateCancelIdentifier(ScheduledSms scheduledSms) {
		if (scheduledSms != null && scheduledSms.getId() != null) {
			open();
			ContentValues values = new ContentValues();
			values.put("identifierToCancelSchedule", scheduledSms.getIdentifierToCancelSchedule());
			db.update("schedule", values, 
					"_id = "+ scheduledSms.getId(), null);
			close();
		}		
	}
	
	/**
	 * count(*) returns exactly one row, so getInt(0) is the number of entries still in TO_SEND
	 * status, code 1.
	 */
	public int countToSend() {
		open();
		Cursor cursor =
				db.rawQuery(
					"select count(*) from schedule where status = " 
					+ ScheduledSms.ScheduleStatus.TO_SEND.getValue(), 
					null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		close();
		return count;
	}

	/**
	 * Overwrites all twelve non-key columns from the object, so a partly filled object blanks the
	 * fields it lacks. Returns the number of rows changed, or -1 when the entry or its id is null.
	 */
	public long update(Object obj) {
		ScheduledSms scheduledSms = (ScheduledSms) obj;
		long updateId = -1l;
		if (scheduledSms != null && scheduledSms.getId() != null) {
			open();
			ContentValues values = new ContentValues();
			values.put("name", scheduledSms.getName());
			values.put("dateScheduled", scheduledSms.getDateScheduled());
			values.put("phonesTo", scheduledSms.getPhonesTo());
			values.put("message", scheduledSms.getMessage());
			
			values.put("occurrence", scheduledSms.getOccurrence());
			values.put("occurrenceNumber", scheduledSms.getOccurrenceNumber());
			
			values.put("dateEndSchedule", scheduledSms.getDateEndSchedule());
			values.put("occurrenceEndSchedule", scheduledSms.getOccurrenceEndSchedule());
			
			values.put("status", scheduledSms.getStatus());
			values.put("preview", scheduledSms.getPreview());
			values.put("nextSchedule", scheduledSms.getNextSchedule());
			values.put("identifierToCancelSchedule", scheduledSms.getIdentifierToCancelSchedule());	
			updateId = db.update("schedule", values, 
					"_id = " + scheduledSms.getId(), null);
			close();
		}
		return updateId;
	}
	
}
