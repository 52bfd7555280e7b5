/*
 * Keeps one process-wide flag that blocks offer clicks for a short time. disableClick sets the
 * flag and posts a delayed message to a static Handler, which clears the flag after one second.
 * enableClick clears the flag at once and drops any pending messages.
 */
package com.nativex.monetization.manager;

import android.os.Handler;
import android.os.Message;

public class OfferClickManager 
{
	private static final long DISABLE_CLICK_DURATION = 1*1000L;
	private static final int MSG_CLICK_DISABLE = 342423;
	private static final int MSG_CLICK_ENABLE = 42433;
	
	private static boolean clickDisabled = false;
	
	public static boolean isClickDisabled() 
	{
		return clickDisabled;
	}
	
	public static boolean isClickEnabled() 
	{
		return !clickDisabled;
	}
	
	public static void disableClick()
	{
		clickDisabled = true;
		// A call made within that second queues a second message, so the first message clears the
		// flag one second after the first call.
		handler.sendEmptyMessageDelayed(MSG_CLICK_ENABLE, DISABLE_CLICK_DURATION);
	}
	
	public static void enableClick()
	{
		clickDisabled = false;
		handler.removeMessages(MSG_CLICK_DISABLE);
		handler.removeMessages(MSG_CLICK_ENABLE);
	}
	
	private static Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case MSG_CLICK_DISABLE:
				clickDisabled = true;
				break;
			case MSG_CLICK_ENABLE:
				clickDisabled = false;
				break;
			}
		};
	};
}
