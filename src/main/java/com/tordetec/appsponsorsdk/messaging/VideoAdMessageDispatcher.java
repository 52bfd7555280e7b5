/*
 * Routes video ad messages from MessageCenter to three listeners by comparing the message text.
 * The internal VideoAdMessageListener, set in the constructor, gets finish, progress, disappear
 * and back-to-static events and is called without a null check. The optional IVideoAdListener gets
 * start and finish, and the optional PopupAdListener gets click, close and reward events; either
 * is skipped while unset. Unknown texts are ignored.
 */
package com.tordetec.appsponsorsdk.messaging;

import android.util.Log;

import com.tordetec.appsponsorsdk.IVideoAdListener;
import com.tordetec.appsponsorsdk.PopupAdListener;
import com.tordetec.appsponsorsdk.PopupAdListener.DisappearReason;
import com.tordetec.appsponsorsdk.messaging.MessageCenter.IMessage;
import com.tordetec.appsponsorsdk.messaging.MessageCenter.IMessageReciver;

public class VideoAdMessageDispatcher implements IMessageReciver {

    private static final String TAG = "TORDETEC." + VideoAdMessageDispatcher.class.getSimpleName();

    public interface VideoAdMessageListener {

        void onAdWillDisappear();

        void onFinishPlaying();

        void onVideoProgress(IMessage message);

        void onLongVideoLatencyBackToStatic(IMessage message);

    }

    private final VideoAdMessageListener videoAdMessageListener;
    /**
     * Both app-facing listeners may be null until their setters run; messages arriving earlier are
     * dropped for them.
     */
    private PopupAdListener popupAdListener;
    private IVideoAdListener videoAdListener;

    public VideoAdMessageDispatcher(VideoAdMessageListener videoAdMessageListener) {
        this.videoAdMessageListener = videoAdMessageListener;
    }

    @Override
    public void onMessage(IMessage message) {
        String mess = message.getMessage();
        if (mess.equals("video_start_to_play")) {
            Log.d(TAG, "video ad start to play");
            if (videoAdListener != null) {
                videoAdListener.onAdStartPlay();
            }
        } else if (mess.equals("video_finish_playing")) {
            Log.d(TAG, "video ad finish playing");
            // The internal listener is notified before the app's IVideoAdListener.
            videoAdMessageListener.onFinishPlaying();
            if (videoAdListener != null) {
                videoAdListener.onVideoAdsFinishPlaying();
            }
        } else if (mess.equals("video_finish_playing_reward")) {
            Log.d(TAG, "video ad play progress at ");
            if(popupAdListener != null){
                popupAdListener.onRewardedAdFinished();
            }
        } else if (mess.equals("video_progress")) {
            // The message object must be non-null here, since toString is called on it for the log
            // line.
            Log.d(TAG, "video ad play progress at " + message.getObject().toString());
            videoAdMessageListener.onVideoProgress(message);
        } else if (mess.equals("video_ad_clicked")) {
            if (popupAdListener != null) {
                popupAdListener.willDisappear(DisappearReason.UserClicked);
            }
        } else if (mess.equals("video_close_clicked")) {
            if (popupAdListener != null) {
                popupAdListener.willDisappear(DisappearReason.UserClosed);
            }
        } else if (mess.equals("video_ad_disappear")) {
            videoAdMessageListener.onAdWillDisappear();
        } else if (mess.equals("back_to_static")) {
            // Passes the whole message so the listener can read its attached object.
            videoAdMessageListener.onLongVideoLatencyBackToStatic(message);
        }
    }

    public void setPopupAdMessageListener(PopupAdListener popupAdListener) {
        this.popupAdListener = popupAdListener;
    }

    public void setVideoAdMessageListener(IVideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }
}
