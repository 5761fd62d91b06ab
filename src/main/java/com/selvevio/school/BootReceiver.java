/*
 * Responds to a broadcast, logged as a boot event, by asking NotificationSyncManager to set up
 * channels, schedule periodic and one-shot syncs, and run a sync right away.
 */
package com.selvevio.school;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "SelvevioBootRecv";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot event received: " + (intent != null ? intent.getAction() : "") + ", re-scheduling background sync.");
        
        try {
            // Re-schedule the background syncs
            NotificationSyncManager.initChannels(context);
            NotificationSyncManager.schedulePeriodicSync(context);
            // The one-shot alarm is set 10,000 ms ahead, so the first alarm check comes about ten
            // seconds after the broadcast. An exception here only gets logged, and it skips the
            // calls after it.
            NotificationSyncManager.scheduleNextAlarm(context, 10000L); // check in 10 seconds
            NotificationSyncManager.syncNotifications(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to re-schedule sync on boot", e);
        }
    }
}
