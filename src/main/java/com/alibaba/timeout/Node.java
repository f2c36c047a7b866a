/*
 * A singly linked node whose data is fixed while its next link changes.
 */
package com.alibaba.timeout;

/**
 * One link of a NodeQueue.
 */
class Node<T> {
	private final T data;
	private Node<T> next;

	Node(T data) {
		this.data = data;
	}

	Node<T> getNext() {
		return next;
	}

	void setNext(Node<T> next) {
		this.next = next;
	}

	T getData() {
		return data;
	}
}
