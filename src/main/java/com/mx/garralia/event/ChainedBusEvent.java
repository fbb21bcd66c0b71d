package com.mx.garralia.event;

import java.util.LinkedList;

/**
 * A ChainedBusEvent is a model that contains a chain of events.
 */
public class ChainedBusEvent {

	private LinkedList<Object> mEventChain = new LinkedList<Object>();

	public void setNext(Object nextEvent) {
		mEventChain.add(nextEvent);
	}

	/**
	 * Removes from the tail, so events come back last-added first; throws NoSuchElementException
	 * when empty.
	 */
	public Object next() {
		return mEventChain.removeLast();
	}

	public boolean hasNext() {
		return mEventChain.size() > 0;
	}
}
