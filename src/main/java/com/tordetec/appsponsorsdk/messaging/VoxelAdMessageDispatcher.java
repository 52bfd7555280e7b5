/*
 * Routes voxel ad start, end and rewarded-end messages from MessageCenter to the listener given at
 * construction; other texts are ignored. Only the rewarded end also notifies the app's optional
 * PopupAdListener, after the internal listener, and skips it if unset.
 */
package com.tordetec.appsponsorsdk.messaging;

import com.tordetec.appsponsorsdk.PopupAdListener;
import com.tordetec.appsponsorsdk.messaging.MessageCenter.IMessage;
import com.tordetec.appsponsorsdk.messaging.MessageCenter.IMessageReciver;

public class VoxelAdMessageDispatcher implements IMessageReciver {

    /**
     * interface to listen when voxel ad starts and ends
     */
    public interface VoxelAdMessageListener {

        void onVoxelEnd();
        void onVoxelEndReward();
        void onVoxelStart();

    }

    /**
     * Required listener: called without a null check for every matched message.
     */
    private final VoxelAdMessageListener voxelAdMessageListener;
    private PopupAdListener popupAdListener;

    public VoxelAdMessageDispatcher(VoxelAdMessageListener voxelAdMessageListener) {
        this.voxelAdMessageListener = voxelAdMessageListener;
    }

    @Override
    public void onMessage(IMessage message) {
        String mess = message.getMessage();
        if (mess.equals("voxel_end")) {
            voxelAdMessageListener.onVoxelEnd();
        } else if (mess.equals("voxel_end_reward")) {
            voxelAdMessageListener.onVoxelEndReward();
            if(popupAdListener != null){
                popupAdListener.onRewardedAdFinished();
            }
        } else if (mess.equals("voxel_start")) {
            voxelAdMessageListener.onVoxelStart();
        }
    }

    /**
     * Can be called at any time; a later call replaces the earlier listener.
     */
    public void setPopupAdMessageListener(PopupAdListener popupAdListener) {
        this.popupAdListener = popupAdListener;
    }

}
