package com.alibaba.timeout;

import java.util.Map;

/**
 * The owner of timed transactions and their events: TimeoutManager reports each transaction whose
 * time ran out, and StatisticsAlarmEvent takes the events of an event id to upload.
 */
public interface TransactionCallback {

	void onTimeout(String transactionId);

	/** The events of eventId waiting for upload (removed from the store), or null if none. */
	Map getUploadEvent(int eventId);
}
