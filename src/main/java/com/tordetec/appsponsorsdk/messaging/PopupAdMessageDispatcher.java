/*
 * Receives popup ad messages from MessageCenter and maps each message text to a callback. Click
 * and close messages reach the app's PopupAdListener with a disappear reason, and are dropped if
 * none was set; will_disappear goes to the internal PopupAdMessageListener given at construction.
 * Any other text is ignored.
 */
package com.tordetec.appsponsorsdk.messaging;

import com.tordetec.appsponsorsdk.PopupAdListener;
import com.tordetec.appsponsorsdk.PopupAdListener.DisappearReason;
import com.tordetec.appsponsorsdk.messaging.MessageCenter.IMessage;
import com.tordetec.appsponsorsdk.messaging.MessageCenter.IMessageReciver;

public class PopupAdMessageDispatcher implements IMessageReciver {

    private final PopupAdMessageListener popupAdMessageListener;
    private PopupAdListener popupAdListener;

    public interface PopupAdMessageListener {

        public void onAdWillDisappear();

    }

    public PopupAdMessageDispatcher(PopupAdMessageListener popupAdMessageListener) {
        this.popupAdMessageListener = popupAdMessageListener;
    }

    @Override
    public void onMessage(IMessage message) {
        // A message whose text is null throws NullPointerException on the first equals call.
        String mess = message.getMessage();
        if (mess.equals("ad_clicked")) {
            if (popupAdListener != null) {
                popupAdListener.willDisappear(DisappearReason.UserClicked);
            }
        } else if (mess.equals("close_btn_clicked")) {
            if (popupAdListener != null) {
                popupAdListener.willDisappear(DisappearReason.UserClosed);
            }
        } else if (mess.equals("will_disappear")) {
            // Called without a null check, so the constructor must have been given a non-null
            // listener.
            popupAdMessageListener.onAdWillDisappear();
        }
    }

    public void setPopupAdMessageListener(PopupAdListener popupAdListener) {
        this.popupAdListener = popupAdListener;
    }

}
