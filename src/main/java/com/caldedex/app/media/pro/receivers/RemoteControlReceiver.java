/*
 * Translates media-button presses and the audio-becoming-noisy broadcast into this app's own
 * action strings, then starts this package's service with them. onReceive filters the broadcast,
 * picks one action for each recognised key code and hands it to sendMediaAction, which builds an
 * intent limited to this package. Keys without a mapping, and key-up events, end the method before
 * any service is started.
 */
package com.caldedex.app.media.pro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{
    /**
     * Setting the package makes the intent explicit to this app, so only a service declared here
     * can receive the action that startService delivers.
     */
    private void sendMediaAction(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) return;

        String intentAction = null;

        switch(action) {
            case Intent.ACTION_MEDIA_BUTTON: {
                Bundle extras = intent.getExtras();
                if(extras == null) return;

                KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
                if(keyEvent == null) return;

                // A button press arrives as a down event and then an up event; acting only on
                // ACTION_DOWN sends one command per press.
                if(keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;

                switch(keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        intentAction = "com.caldedex.app.media.pro.action.PAUSE";
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                        intentAction = "com.caldedex.app.media.pro.action.PLAY";
                        break;
                    }

                    // The previous-track key is sent as the REWIND action, while the dedicated
                    // rewind and fast-forward keys below are ignored.
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        intentAction = "com.caldedex.app.media.pro.action.REWIND";
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_REWIND: {
                        return;
                    }

                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        intentAction = "com.caldedex.app.media.pro.action.SKIP";
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                        return;
                    }

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        intentAction = "com.caldedex.app.media.pro.action.TOGGLE_PLAYBACK";
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_STOP: {
                        intentAction = "com.caldedex.app.media.pro.action.STOP";
                        break;
                    }

                    default: {
                        return;
                    }
                }
                break;
            }

            case AudioManager.ACTION_AUDIO_BECOMING_NOISY: {
                intentAction = "com.caldedex.app.media.pro.action.AUDIO_BECOMING_NOISY";
                break;
            }

            default: return;
        }

        // Every branch that leaves intentAction null has already returned, so a non-null action
        // always reaches this call.
        sendMediaAction(context, intentAction);
    }

}
