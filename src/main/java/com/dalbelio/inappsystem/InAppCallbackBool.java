/*
 * A callback that takes no arguments and answers with a boolean.
 */
package com.dalbelio.inappsystem;

public interface InAppCallbackBool {
	public boolean callback();
}
