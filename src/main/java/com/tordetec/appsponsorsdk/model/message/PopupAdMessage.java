package com.tordetec.appsponsorsdk.model.message;

import com.tordetec.appsponsorsdk.messaging.MessageCenter;

/**
 * A popup ad event sent through MessageCenter; it carries only its text.
 */
public final class PopupAdMessage implements MessageCenter.IMessage {

    private final String message;

    public PopupAdMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getObject() {
        return null;
    }
}
