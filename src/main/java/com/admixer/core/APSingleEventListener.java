/*
 * Receives an event code, two int values and one object.
 */
package com.admixer.core;

public interface APSingleEventListener {
	void handleSingleEvent(int eventCode, int data1, int data2, Object data3);
}
