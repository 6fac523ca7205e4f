package com.solmero.snapdragon.network.messagebeans;

/**
 * One name/value pair of an upload. The type names its source: the data-sharing preferences'
 * name, or "USER".
 */
public class GlanceNVPBean {

	private String name;

	private String value;

	private String type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setType(String type) {
		this.type = type;
	}
}
