/*
 * Runs a notification sync as a scheduled job on its own thread, because onStartJob is called on
 * the main thread. The thread signals completion with jobFinished and asks for no retry. If the
 * system stops the job early, onStopJob interrupts the thread and asks for the job to be
 * rescheduled.
 */
package com.selvevio.school;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class NotificationJobService extends JobService {
    private static final String TAG = "SelvevioJobService";
    private Thread syncThread;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob triggered for background notification check.");
        
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationSyncManager.doSyncWorkDirect(getApplicationContext());
                } catch (Exception e) {
                    Log.e(TAG, "Sync error in JobService", e);
                } finally {
                    // This call sits in finally, so the job is marked finished even when the sync
                    // throws. false means no retry is requested for this run.
                    jobFinished(params, false);
                }
            }
        });
        syncThread.start();
        
        // Return true because we are running background tasks asynchronously
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob called, interrupting sync if active.");
        // An interrupt only stops the sync if the code running in doSyncWorkDirect responds to
        // interruption.
        if (syncThread != null && syncThread.isAlive()) {
            syncThread.interrupt();
        }
        // Return true so that the system reschedules the job
        return true;
    }
}
