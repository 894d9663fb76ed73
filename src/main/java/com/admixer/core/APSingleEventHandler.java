/*
 * Subclasses report through sendSingleEvent. Setting a listener replaces the earlier one, and the
 * short form sends 0 as data2 and null as data3.
 */
package com.admixer.core;

/**
 * Hands events to one listener, when one is set.
 */
abstract class APSingleEventHandler {
	APSingleEventListener singleEventListener;

	public void setSingleEventListener(APSingleEventListener listener) {
		singleEventListener = listener;
	}

	void sendSingleEvent(int event, int data1) {
		sendSingleEvent(event, data1, 0, null);
	}

	void sendSingleEvent(int event, int data1, int data2, Object data3) {
		if (singleEventListener != null)
			singleEventListener.handleSingleEvent(event, data1, data2, data3);
	}
}
