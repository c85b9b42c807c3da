/*
 * Looks up a counter row in the statistic table by its type and writes the type and count back by
 * id, opening and closing the database for each call.
 */
package com.fennorex.droid.smstool.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fennorex.droid.smstool.model.SmsStatistic;
import com.fennorex.droid.smstool.db.BaseDao;

public class StatisticDao extends BaseDao {

	private String[] columns = { 
			"_id", 
			"type", 
			"qtd"
	};
	
	public StatisticDao(Context context) {
		super(context);
	}

	private SmsStatistic readRow(Cursor cursor) {
		SmsStatistic statistic = new SmsStatistic();
		statistic.setId(cursor.getInt(0));
		statistic.setType(cursor.getInt(1));
		statistic.setQtd(cursor.getInt(2));	
		return statistic;
	}

	/**
	 * Does nothing and returns -1 when the id is null, as it is for the empty object findByType
	 * returns when no row matches; otherwise returns the number of rows changed.
	 */
	public long update(Object obj) {
		SmsStatistic statistic = (SmsStatistic) obj;
		long updateId = -1l;
		if (statistic != null && statistic.getId() != null) {
			open();
			ContentValues values = new ContentValues();
			values.put("type", statistic.getType());
			values.put("qtd", statistic.getQtd());
			
			updateId = db.update("statistic", values, 
					"_id = " +	statistic.getId(), null);		
			close();
		}
		return updateId;
	}

	/**
	 * When several rows share the type, only the first row the query returns is used.
	 */
	public SmsStatistic findByType(SmsStatistic.StatisticType type) {
		SmsStatistic statistic = new SmsStatistic();
		if (type != null) {
			open();
			Cursor cursor = 
					db.query("statistic", 
							columns, 
							"type = "+type.getValue(), 
							null, null, null, null);
			if (cursor.moveToFirst()) {						
				statistic = readRow(cursor);
			}
			cursor.close();
			close();
		}
		return statistic;
	}

	
}
