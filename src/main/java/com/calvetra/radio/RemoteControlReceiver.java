package com.calvetra.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons while RadioService holds the audio focus and turns each key press
 * into the matching RadioService action. Keys without a radio action are ignored.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press sends a down and an up event; only the down one acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = RadioService.ACTION_TOGGLE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = RadioService.ACTION_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = RadioService.ACTION_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = RadioService.ACTION_STOP;
                break;
            default:
                return;
        }
        context.startService(new Intent(action).setClass(context, RadioService.class));
    }
}
