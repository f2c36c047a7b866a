package com.alibaba.tcms.client;

/**
 * TCMSService's reply to one command: the TCMResult JSON it sent back.
 */
public class ResultMessage {
	private final String result;

	public ResultMessage(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
