/*
 * Declares how Request objects are handed off for execution and released.
 */
package com.nativex.monetization.interfaces;

import com.nativex.common.Request;

public interface IAsyncTaskManager {
	boolean executeImmediate(Request request);

	boolean executeRequest(Request request);

	boolean executeTasks();

	void release();
}
