// Stand-in for the Tapjoy SDK's TJError (no registry serves the SDK): the members the project calls.
package com.tapjoy;

public class TJError {
	public String message;

	public TJError(String message) {
		this.message = message;
	}
}
