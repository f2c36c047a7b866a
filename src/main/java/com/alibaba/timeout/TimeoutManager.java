package com.alibaba.timeout;

/**
 * 
 * NodeQueue stores TimeoutNode, and is used to search and delete expired
 * transactionID
 * 
 */
public class TimeoutManager extends NodeQueue<TimeoutNode> {

	/**
	 * Per instance, and reset to zero when the instance is created.
	 */
	private long lastTimeoutTotal; // relative time from the beginning
	private long timeoutMillis; // TTL or live
	private TransactionCallback callback;
	private Long startTime;

	/**
	 * default 10s
	 */
	public TimeoutManager(TransactionCallback callback) {
		this(10000, callback);
	}

	public TimeoutManager(long timeoutMillis, TransactionCallback callback) {
		super();
		this.timeoutMillis = timeoutMillis;
		this.callback = callback;
		this.lastTimeoutTotal = 0;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * add uid and its timeout
	 * 
	 * @param transactionId
	 */
	public synchronized void addTimeoutNode(String transactionId) {
		long timeoutTotal = System.currentTimeMillis() + timeoutMillis
				- startTime;
		// Each node stores only its gap after the previous deadline. With a 10000 ms timeout, adds
		// at 0 and 3000 ms store 10000 and 3000.
		add(new TimeoutNode(timeoutTotal - lastTimeoutTotal, transactionId));
		lastTimeoutTotal = timeoutTotal;

	}

	/**
	 * clean timeout data and notify callback
	 */
	public synchronized void cleanTimeoutNode() {
		long currentTimeMillis = System.currentTimeMillis();
		long firstTimeout = currentTimeMillis - startTime;
		// skip the empty head node
		Node<TimeoutNode> node = head.getNext();
		TimeoutNode timeoutNode = null;
		if (node != null) {
			timeoutNode = node.getData();
		}

		// Elapsed time is consumed one gap at a time. A node exactly at its deadline stays until
		// the next call.
		while (node != null && (firstTimeout > timeoutNode.timeDiff)) {
			firstTimeout -= timeoutNode.timeDiff;
			callback.onTimeout(timeoutNode.transactionId);
			removeFirst();
			node = node.getNext();
			if (node != null) {
				timeoutNode = node.getData();
			} else {
				timeoutNode = null;
			}
		}

		if (timeoutNode != null && firstTimeout > 0) {
			timeoutNode.timeDiff -= firstTimeout;
		}

		// Rebase to now, so lastTimeoutTotal and the remaining gaps stay relative to the new
		// startTime.
		synchronized (this) {
			lastTimeoutTotal = Math.max(0, lastTimeoutTotal - (currentTimeMillis - startTime));
			startTime = currentTimeMillis;
		}

	}
}
