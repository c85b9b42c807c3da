/*
 * Gives TRUE and FALSE the integer codes 1 and 0 for flag columns.
 */
package com.fennorex.droid.smstool.model;

public enum FlagValue {
	
	TRUE(1),
	FALSE(0);
	
	private int value;

	private FlagValue(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
}
