package com.tordetec.appsponsorsdk.model.message;

import com.tordetec.appsponsorsdk.messaging.MessageCenter;

/**
 * A Voxel ad event sent through MessageCenter; it carries only its text.
 */
public final class VoxelAdMessage implements MessageCenter.IMessage {

    private final String message;

    public VoxelAdMessage(String message) {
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
