/*
 * Forwards boot-completed and media-scanner-finished broadcasts to PushService as explicit intents
 * that keep the original action. Any other action causes an IllegalArgumentException.
 */
package com.prilano.talkingkote.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilano.talkingkote.util.Log;

public class PushServiceReceiver extends BroadcastReceiver {
    private static final String TAG = PushServiceReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive: %s", intent);
        String action = intent.getAction();
        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) ||
                action.equalsIgnoreCase(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Intent serviceIntent = PushService.getStartUpdateIntent(context, intent);
            context.startService(serviceIntent);
        } else {
            throw new IllegalArgumentException("Unhandled action" + action);
        }
    }
}
