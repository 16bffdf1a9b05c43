/*
 * The MEDIA_BUTTON receiver that MusicService's media session names. It hands the button intent to
 * MusicService, whose onStartCommand passes it to MediaButtonReceiver.handleIntent; the session
 * callback there counts the clicks.
 */
package com.pelrabex.apps.proplayer.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrabex.apps.proplayer.services.MusicService;

public class HeadsetClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MusicService.class);
        service.setAction(intent.getAction());
        service.putExtras(intent);
        context.startService(service);
    }
}
