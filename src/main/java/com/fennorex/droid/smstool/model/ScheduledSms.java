/*
 * Carries one scheduled SMS row as ScheduleDao loads and saves it, with nested enums giving the
 * integer codes stored for recurrence and status. Date fields are primitive longs, so unset ones
 * are 0 rather than null. Coded fields are Integer and may be null.
 */
package com.fennorex.droid.smstool.model;

import java.util.Random;

public class ScheduledSms {

	private Integer id;
	private String name;
	private long dateScheduled;
	private String phonesTo;
	private String message;
	/**
	 * Holds a Recurrence code, from 0 for ONCE to 6 for YEARLY; Recurrence.fromValue turns it back
	 * into the constant.
	 */
	private Integer occurrence;/** @see Recurrence */
	private Integer occurrenceNumber;
	private long dateEndSchedule;
	private Integer occurrenceEndSchedule;/** @see Recurrence */
	/**
	 * Holds a ScheduleStatus code; ScheduleDao.findByStatus and countToSend select rows by this
	 * value.
	 */
	private Integer status;/** @see ScheduleStatus */
	private String preview;
	private long nextSchedule;
	private String identifierToCancelSchedule;

	/**
	 * Generates an identifier with the prefix START_SCHEDULE_TOOL; followed by a random number.
	 */
	public static String generateIdentifier() {
		// Seeded with the current time, so two calls within the same millisecond return the same
		// identifier. nextInt(200000) gives 0 to 199999, so adding 100000 keeps the number between
		// 100000 and 299999, always six digits.
		Random random = new Random(System.currentTimeMillis());
		return "START_SCHEDULE_TOOL;" + (random.nextInt(200000) + 100000);
	}
	
	public void setDateScheduled(long dateScheduled) {
		this.dateScheduled = dateScheduled;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getId() {
		return id;
	}
	
	public void setDateEndSchedule(long dateEndSchedule) {
		this.dateEndSchedule = dateEndSchedule;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setPhonesTo(String phonesTo) {
		this.phonesTo = phonesTo;
	}

	public String getName() {
		return name;
	}
	
	public void setOccurrence(Integer occurrence) {
		this.occurrence = occurrence;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setNextSchedule(long nextSchedule) {
		this.nextSchedule = nextSchedule;
	}

	/**
	 * Returns the date scheduled
	 */
	public long getDateScheduled() {
		return dateScheduled;
	}

	public void setOccurrenceNumber(Integer occurrenceNumber) {
		this.occurrenceNumber = occurrenceNumber;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}
	
	public String getPhonesTo() {
		return phonesTo;
	}

	public void setOccurrenceEndSchedule(Integer occurrenceEndSchedule) {
		this.occurrenceEndSchedule = occurrenceEndSchedule;
	}

	public void setIdentifierToCancelSchedule(String identifierToCancelSchedule) {
		this.identifierToCancelSchedule = identifierToCancelSchedule;
	}
	
	public String getMessage() {
		return message;
	}
	
	public Integer getStatus() {
		return status;
	}

	public Integer getOccurrence() {
		return occurrence;
	}

	public Integer getOccurrenceNumber() {
		return occurrenceNumber;
	}

	/**
	 * Returns the date when it should be ended
	 */
	public long getDateEndSchedule() {
		return dateEndSchedule;
	}

	public Integer getOccurrenceEndSchedule() {
		return occurrenceEndSchedule;
	}

	public String getPreview() {
		return preview;
	}

	public long getNextSchedule() {
		return nextSchedule;
	}

	public String getIdentifierToCancelSchedule() {
		return identifierToCancelSchedule;
	}

	public static enum Recurrence {
		
		ONCE(0), 
		MINUTE(1), 
		HOUR(2), 
		DAILY(3), 
		WEEKLY(4), 
		MONTHLY(5), 
		YEARLY(6);	
		
		private int value;

		private Recurrence(int value) {
			this.value = value;
		}

		/**
		 * Returns null for a code with no constant, such as 7.
		 */
		public static Recurrence fromValue(int value) {
			// Linear scan over the seven constants; for 3 the loop stops at DAILY.
			for (Recurrence recurrence : values()) {
				if (value == recurrence.getValue()) {
					return recurrence;
				}
			}
			return null;
		}
		
		public int getValue() {
			return value;
		}
		
	}
	
	/**
	 * Codes 1 to 3 are the values ScheduleDao writes to the status column and filters on.
	 */
	public static enum ScheduleStatus {
		
		TO_SEND(1), 
		SENT(2), 
		ERROR(3);
		
		private int value;

		private ScheduleStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
	}
	
}
