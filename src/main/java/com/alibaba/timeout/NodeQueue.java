/*
 * Singly linked FIFO queue with a sentinel head holding null data. tail is the last data node, or
 * null when empty, and both mutators lock on head.
 */
package com.alibaba.timeout;

class NodeQueue<T> {

	/**
	 * first Node with Empty data value
	 */
	protected Node<T> head;
	protected Node<T> tail;

	public NodeQueue() {
		head = new Node<T>(null);
		head.setNext(null);
		tail = null;
	}

	void add(T t) {
		synchronized (head) {

			Node<T> node = new Node<T>(t);

			if (head.getNext() == null) {
				head.setNext(node);
				tail = node;
			} else {
				tail.setNext(node);
				tail = node;
			}
		}
	}

	void removeFirst() {
		// unlink the first data node
		synchronized (head) {
			// Requires a non-empty queue.
			head.setNext(head.getNext().getNext());
			if (head.getNext() == null) {
				tail = null;
			}
		}
	}

}
