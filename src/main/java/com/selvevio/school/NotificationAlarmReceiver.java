/*
 * Runs a notification sync each time an alarm broadcast arrives, and keeps the alarm chain going
 * by scheduling the next alarm both before and after the work. The sync runs on a new thread under
 * goAsync, so onReceive returns at once. A partial wake lock keeps the CPU running for up to 25
 * seconds. The finally block re-arms the alarm, releases the lock and finishes the pending result,
 * whether the sync succeeds or throws.
 */
package com.selvevio.school;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "SelvevioAlarmRecv";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "Alarm triggered: running background notification check.");
        
        // Reschedule the next alarm immediately as a failsafe
        try {
            // Scheduling before the sync means a next alarm is already set even if the sync thread
            // is killed or hangs.
            NotificationSyncManager.scheduleNextAlarm(context.getApplicationContext(), 
                    NotificationSyncManager.getBackgroundIntervalMs());
        } catch (Exception e) {
            Log.e(TAG, "Pre-reschedule error in onReceive", e);
        }

        // Run the sync off the main thread
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        // The 25,000 ms timeout lets the lock lapse on its own if the sync
                        // outlasts it.
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selvevio:alarm_sync_wakelock");
                        // Acquire for max 25 seconds
                        wakeLock.acquire(25000L);
                    }

                    NotificationSyncManager.doSyncWorkDirect(context.getApplicationContext());
                } catch (Exception e) {
                    Log.e(TAG, "Error in AlarmReceiver sync", e);
                } finally {
                    // Safety reschedule
                    try {
                        NotificationSyncManager.scheduleNextAlarm(context.getApplicationContext(), 
                                NotificationSyncManager.getBackgroundIntervalMs());
                    } catch (Exception e) {
                        Log.e(TAG, "Error rescheduling next alarm in finally", e);
                    }

                    // isHeld is checked because the timed lock may already have expired, and
                    // releasing a lock that is no longer held throws.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        try {
                            wakeLock.release();
                        } catch (Exception ignored) {}
                    }
                    try {
                        pendingResult.finish();
                    } catch (Exception ignored) {}
                }
            }
        }).start();
    }
}
