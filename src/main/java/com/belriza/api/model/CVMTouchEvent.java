package com.belriza.api.model;

/**
 * One touch sent to the streamed app; x and y are normalised to 0..1 of the content size.
 */
public class CVMTouchEvent {

	int action;
	int pointerId;
	float x;
	float y;

	public void setAction(int action) {
		this.action = action;
	}

	public void setPointerId(int pointerId) {
		this.pointerId = pointerId;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}
}
