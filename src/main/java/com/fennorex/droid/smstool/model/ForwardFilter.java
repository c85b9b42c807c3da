/*
 * Holds one forward filter row. With only phonesFrom and wordFromPattern set, it is the
 * sender-and-message query that findMatching takes.
 */
package com.fennorex.droid.smstool.model;

public class ForwardFilter {

	private Integer id;
	private String name;
	/**
	 * Stored as an integer flag; findMatching and countActive count only rows whose value equals
	 * FlagValue.TRUE, which is 1.
	 */
	private Integer active;
	
	private String phonesFrom;

	private String phonesTo;
		
	/**
	 * One of the PatternType codes: 1 matches on the sender and 2 on the message text;
	 * findMatching never returns rows with any other value.
	 */
	private Integer patternType;
	
	private String wordFromPattern;
	
	public ForwardFilter() {
		
	}
	
	/**
	 * Builds the query for findMatching: phonesFrom is the sender, and wordFromPattern is the
	 * message text, not a stored pattern.
	 */
	public ForwardFilter(String phonesFrom, String wordFromPattern) {
		this.phonesFrom = phonesFrom;
		this.wordFromPattern = wordFromPattern;
	}
	
	public Integer getActive() {
		return active;
	}
	
	public void setActive(Integer active) {
		this.active = active;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	public void setPhonesFrom(String phonesFrom) {
		this.phonesFrom = phonesFrom;
	}
	
	public String getName() {
		return name;
	}

	public void setPatternType(Integer patternType) {
		this.patternType = patternType;
	}
	
	public void setWordFromPattern(String wordFromPattern) {
		this.wordFromPattern = wordFromPattern;
	}
	
	public String getPhonesFrom() {
		return phonesFrom;
	}
	
	public void setPhonesTo(String phonesTo) {
		this.phonesTo = phonesTo;
	}
	
	public String getWordFromPattern() {
		return wordFromPattern;
	}
	
	public Integer getPatternType() {
		return patternType;
	}
	
	public String getPhonesTo() {
		return phonesTo;
	}

	public static enum PatternType {
		PHONE(1),
		WORD(2);
		
		private int value; 
		
		private PatternType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
		
	}
	
}
