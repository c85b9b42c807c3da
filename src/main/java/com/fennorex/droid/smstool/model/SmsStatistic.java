/*
 * Holds one statistic row: a StatisticType code and a count.
 */
package com.fennorex.droid.smstool.model;

public class SmsStatistic {

	private Integer id;
	private Integer type;/** @see StatisticType */
	private Integer qtd;
	
	/**
	 * A null count reads as 0, so a statistic not yet loaded from the database still counts up
	 * from zero.
	 */
	public Integer getQtd() {
		return qtd == null ? 0 : qtd;
	}

	public void setQtd(Integer qtd) {
		this.qtd = qtd;
	}
	
	public Integer getType() {
		return type;
	}
	
	public void setType(Integer type) {
		this.type = type;
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public static enum StatisticType {

		FORWARD(1),
		SCHEDULE(2);
		
		private int value;

		private StatisticType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
	}
	
}
