// Stand-in for the Tapjoy SDK's TJEventRequest (no registry serves the SDK): the members the project calls.
package com.tapjoy;

/**
 * An action that shown content asks the app to carry out; the app calls callback.completed() when done.
 */
public class TJEventRequest {
	public interface Callback {
		void completed();
	}

	public int type;
	public String identifier;
	public int quantity;
	public Callback callback;
}
