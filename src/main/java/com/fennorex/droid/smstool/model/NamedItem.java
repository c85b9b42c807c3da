/*
 * A plain id, label and value holder whose toString joins id and label, giving 3Work for id 3 and
 * label Work.
 */
package com.fennorex.droid.smstool.model;

public class NamedItem {

	private Integer id;
	private String label;
	private String value;

	
	public String getValue() {
		return value;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return id + label;
	}
	
}
