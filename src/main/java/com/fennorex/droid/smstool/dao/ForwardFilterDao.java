/*
 * Persists forward filters in the forwardFilter table, rebuilding each one from a cursor with
 * readRow. Public methods open the database around a single statement and close it again, so
 * nothing stays open between calls. findMatching picks the active filters that fit an incoming
 * sender and message, while deactivateOthers and countActive manage which filters are active.
 */
package com.fennorex.droid.smstool.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fennorex.droid.smstool.model.FlagValue;
import com.fennorex.droid.smstool.model.ForwardFilter;
import com.fennorex.droid.smstool.db.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class ForwardFilterDao extends BaseDao {

	/**
	 * readRow reads by index, so this order must match it, from _id at 0 to active at 6.
	 */
	private String[] columns = { 
			"_id", 
			"name", 
			"phonesFrom", 
			"phonesTo", 
			"wordFromPattern", 
			"patternType",
			"active" 
	};
	
	public ForwardFilterDao(Context context) {
		super(context);
	}

	private ForwardFilter readRow(Cursor cursor) {
		ForwardFilter forwardFilter = new ForwardFilter();
		forwardFilter.setId(cursor.getInt(0));
		forwardFilter.setName(cursor.getString(1));
		forwardFilter.setPhonesFrom(cursor.getString(2));	
		forwardFilter.setPhonesTo(cursor.getString(3));
		forwardFilter.setWordFromPattern(cursor.getString(4));
		forwardFilter.setPatternType(cursor.getInt(5));
		forwardFilter.setActive(cursor.getInt(6));
		return forwardFilter;
	}

	/**
	 * Returns an empty ForwardFilter with a null id, never null, when id is null, zero or not
	 * found.
	 */
	public ForwardFilter findById(Integer id) {
		ForwardFilter filter = new ForwardFilter();
		if (id != null && id.compareTo(0) != 0) {
			open();
			Cursor cursor = db.query("forwardFilter", columns, "_id = " + id, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				filter = readRow(cursor);
			}
			cursor.close();
			close();
		}
		return filter;
	}

	/**
	 * Returns -1 without writing when the filter, its name or its pattern type is null; otherwise
	 * returns the new row id, or -1 if the insert fails.
	 */
	public Long insert(Object obj) {
		ForwardFilter filter = (ForwardFilter) obj;
		long insertId = -1l;
		if (filter != null && filter.getName() != null && filter.getPatternType() != null) {
			open();
			ContentValues values = new ContentValues();
			values.put("name", filter.getName());
			values.put("phonesFrom", filter.getPhonesFrom());
			values.put("phonesTo", filter.getPhonesTo());
			values.put("wordFromPattern", filter.getWordFromPattern());
			values.put("patternType", filter.getPatternType());
			values.put("active", filter.getActive());
			insertId = db.insert("forwardFilter", null, values);
			close();
		}
		return insertId;
	}

	public List<ForwardFilter> findAll() {
		open();
		List<ForwardFilter> filters = new ArrayList<ForwardFilter>();
		Cursor cursor = db.query("forwardFilter", columns,
				null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			filters.add(readRow(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		close();
		return filters;
	}

	/**
	 * The query must carry the sender in phonesFrom and the message in a non-null wordFromPattern.
	 * A PHONE filter fits when its phonesFrom is null, empty or contains the sender; a WORD filter
	 * fits when the message contains its pattern. For example, sender 5551234 becomes %5551234%,
	 * and the message hello world fits the pattern world.
	 */
	public List<ForwardFilter> findMatching(ForwardFilter query) {
		List<ForwardFilter> filters = new ArrayList<ForwardFilter>();
		
		open();
		
		// Line breaks become spaces, so a pattern such as hello world also matches a message split
		// across two lines.
		String message = query.getWordFromPattern().replaceAll("\\n", " ").replaceAll("'", "");
		// String.valueOf turns a null sender into the text null, so the LIKE argument is never
		// null.
		String phonesFrom = String.valueOf(query.getPhonesFrom()).replaceAll("'", "");
		
		// #dd stands for a quote; quotes are stripped from the values, which are passed as selection arguments
		String where = "active" + " = "+FlagValue.TRUE.getValue() +
				" and ( " +
				" ( " + "patternType" + 
				" = " + ForwardFilter.PatternType.PHONE.getValue() +
				" and ( " + "phonesFrom" + " = #dd#dd or " 
				+ "phonesFrom" + " is null or "
				+ "phonesFrom"
				+" like ?" +	
				"))" +
				" or " +
				" ( " + "patternType" + 
				" = " + ForwardFilter.PatternType.WORD.getValue() +				
				" and ( " + 
				" ? "+
				" like " +
				"#dd%#dd || " +
				"wordFromPattern" + 
				" || #dd%#dd" +
				")) ) "; 
		
		// The order follows the placeholders: first the phonesFrom LIKE, then the message tested
		// against the word pattern.
		String[] whereArgs = new String[] { "%" + phonesFrom + "%", message };
		
		Cursor cursor = db.query("forwardFilter", columns, where.replaceAll("#dd","'"), whereArgs, null,
				null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			filters.add(readRow(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		
		close();
		
		return filters;
	}

	/**
	 * Needs a non-null id; rewrites every column and returns the number of rows changed, or -1
	 * when skipped.
	 */
	public long update(Object obj) {
		ForwardFilter filter = (ForwardFilter) obj;
		long updateId = -1l;
		if (filter != null && filter.getId() != null) {
			open();
			ContentValues values = new ContentValues();
			values.put("name", filter.getName());
			values.put("phonesFrom", filter.getPhonesFrom());
			values.put("phonesTo", filter.getPhonesTo());
			values.put("wordFromPattern", filter.getWordFromPattern());
			values.put("patternType", filter.getPatternType());
			values.put("active", filter.getActive());
			
			updateId = db.update("forwardFilter", values, "_id = "
					+ filter.getId(), null);
			close();
		}
		return updateId;
	}

	public void delete(Object obj) {
		ForwardFilter filter = (ForwardFilter) obj;
		if (filter != null && filter.getId() != null) {
			open();
			db.delete("forwardFilter", "_id = "
					+ filter.getId(), null);
			close();
		}
	}

	/**
	 * Sets active to false on every other row and leaves the given row as stored, so it can be the
	 * only active filter.
	 */
	public void deactivateOthers(Integer id) {
		 if (id != null) {
			 open();
				ContentValues values = new ContentValues();
				values.put("active", false);
				db.update("forwardFilter", values, 
						"_id != " + id, null);
				close();
		 }
	}

	/**
	 * count(*) always gives one row, so getInt(0) is the number of filters with active equal to 1.
	 */
	public int countActive() {
		open();
		Cursor cursor = 
				db.rawQuery("select count(*) from forwardFilter where active = "
						+ FlagValue.TRUE.getValue(), null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		close();
		return count;
	}
	
}
