/*
 * Mutable holder for one event: a sequence number, a timestamp, a type code and an optional touch
 * payload, with package-visible fields behind getter and setter pairs.
 */
package com.belriza.api.model;

public class CVMEvent {

	int sequence;
	long timestamp;
	CVMTouchEvent touchEvent;
	int type;

	public int getSequence() {
		return sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public CVMTouchEvent getTouchEvent() {
		return touchEvent;
	}

	public int getType() {
		return type;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTouchEvent(CVMTouchEvent touchEvent) {
		this.touchEvent = touchEvent;
	}

	public void setType(int type) {
		this.type = type;
	}

}
