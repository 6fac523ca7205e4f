package com.solmero.snapdragon.network.messagebeans;

/**
 * The upload server's answer, such as {"result":"OK"}.
 */
public class DataUploadResultBean {

	private String result;

	public String getResult() {
		return result;
	}
}
