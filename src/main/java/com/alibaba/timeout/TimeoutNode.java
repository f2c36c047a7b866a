package com.alibaba.timeout;

/**
 * A queued transaction: its deadline as the gap (ms) after the deadline of the node before it.
 */
class TimeoutNode {
	long timeDiff;
	String transactionId;

	TimeoutNode(long timeDiff, String transactionId) {
		this.timeDiff = timeDiff;
		this.transactionId = transactionId;
	}
}
