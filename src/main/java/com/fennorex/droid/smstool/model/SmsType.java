/*
 * Gives each of the three SMS kinds a fixed integer code, 1 to 3.
 */
package com.fennorex.droid.smstool.model;

public enum SmsType {

	SEND_SMS(1),
	FORWARD_SMS(2),
	SCHEDULE_SMS(3);

	private int value;
	
	private SmsType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
}
