package com.tordetec.appsponsorsdk.model.message;

import com.tordetec.appsponsorsdk.messaging.MessageCenter;

/**
 * A video ad event sent through MessageCenter, optionally with an object (the progress
 * percentage as an Integer, or the sending activity).
 */
public final class VideoAdMessage implements MessageCenter.IMessage {

    private final String message;
    private final Object object;

    public VideoAdMessage(String message) {
        this(message, null);
    }

    public VideoAdMessage(String message, Object object) {
        this.message = message;
        this.object = object;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getObject() {
        return object;
    }
}
