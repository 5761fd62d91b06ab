/*
 * Robolectric tests for the background entry points: the job service, the alarm receiver, the boot
 * receiver and the scheduling helpers in NotificationSyncManager. Before each test the
 * SupabaseStandIn from TestSupport.supabaseFor holds one all_students alert and the vault holds a
 * session for student s-3, so one successful sync shows exactly one notification. Syncs run on
 * their own threads, so results are polled with TestSupport.await, and the SupabaseStandIn is
 * closed after each test.
 */
package com.selvevio.school;

import static com.selvevio.school.TestSupport.await;
import static com.selvevio.school.TestSupport.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundStartsTest {
    /**
     * 15 × 60 × 1000 = 900000 ms, the value getBackgroundIntervalMs is expected to return.
     */
    private static final long FIFTEEN_MINUTES = 15 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private SupabaseStandIn supabase;

    @Before
    public void savedStudentWithAnAlert() throws Exception {
        supabase = TestSupport.supabaseFor(context);
        // The all_students target matches the in.(...) filter for any saved student, here s-3.
        supabase.insert("notifications", "{\"target\":\"all_students\",\"title\":\"Mass\",\"body\":\"Sunday 9:00\"}");
        TestSupport.saveSession(context, "{\"id\":\"s-3\"}");
    }

    @After
    public void stopSupabase() {
        supabase.close();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void jobServiceSyncsOffTheMainThreadAndFinishes() throws Exception {
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
        // True from onStartJob means the work goes on in the background, so the test waits for
        // jobFinished rather than checking at once.
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        assertEquals(1, notifications(context).size());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void onStopJobInterruptsTheRunningSync() throws Exception {
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
        // doSyncWorkDirect is static synchronized and so locks NotificationSyncManager.class;
        // holding that lock keeps the sync from reaching its loop until onStopJob has interrupted
        // it.
        synchronized (NotificationSyncManager.class) {
            // The sync thread waits here for the lock: it has started and is not done.
            assertTrue(service.onStartJob(null));
            assertTrue(service.onStopJob(null));
        }
        await(() -> shadowOf(service).getIsJobFinished());
        // Once the lock is released the interrupted thread returns at its first alert, so nothing
        // is shown.
        assertEquals(0, notifications(context).size());
    }

    @Test
    public void alarmReschedulesAndSyncsUnderAWakeLock() throws Exception {
        new NotificationAlarmReceiver().onReceive(context, new Intent(context, NotificationAlarmReceiver.class));
        await(() -> notifications(context).size() == 1);
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, alarms().size());
        // The receiver is expected to arm the next alarm one background interval ahead, allowed
        // while idle and aimed back at itself.
        assertEquals(SystemClock.elapsedRealtime() + FIFTEEN_MINUTES, alarms().get(0).getTriggerAtMs());
        assertTrue(alarms().get(0).isAllowWhileIdle());
        assertEquals(NotificationAlarmReceiver.class.getName(),
                shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootCreatesChannelsSchedulesAndSyncs() throws Exception {
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("selvevio_alerts_v2"));
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        // On boot the first alarm is expected 10 seconds out, not a full interval.
        assertEquals(SystemClock.elapsedRealtime() + 10_000L, alarms().get(0).getTriggerAtMs());
        await(() -> notifications(context).size() == 1);
    }

    @Test
    public void schedulingKeepsOnePeriodicJobAndOneAlarm() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        NotificationSyncManager.schedulePeriodicSync(context);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        NotificationSyncManager.schedulePeriodicSync(context);
        // assertSame proves the second call kept the existing job object instead of scheduling a
        // new one.
        assertSame(job, scheduler.getAllPendingJobs().get(0));
        assertEquals(FIFTEEN_MINUTES, job.getIntervalMillis());
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        NotificationSyncManager.scheduleNextAlarm(context, 10_000L);
        // The same request code means the 60-second alarm replaces the 10-second one, leaving a
        // single alarm.
        NotificationSyncManager.scheduleNextAlarm(context, 60_000L);
        assertEquals(1, alarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarms().get(0).getTriggerAtMs());
    }
}
