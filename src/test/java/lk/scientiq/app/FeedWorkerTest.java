/*
 * Runs FeedWorker directly against a TestSite serving /api/app/feed and checks the notifications,
 * alarms and preferences it leaves behind. feed builds the JSON response with either eight update
 * items or one class, and poll drives a single doWork. setUp grants the notification permission
 * and stores a device token, which the feed requests carry.
 */
package lk.scientiq.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: the feed poll, and the class reminder alarm that it arms. */
@RunWith(RobolectricTestRunner.class)
public class FeedWorkerTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notify.prefs(ctx).edit().putString("deviceToken", "tok").apply();
    }

    private ListenableWorker.Result poll() {
        // doWork is called directly, so the result comes back with no scheduling or constraints
        // involved.
        return TestWorkerBuilder.from(ctx, FeedWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    private List<Notification> posted() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** A feed at the server time now, with eight items, or with one class starting in the given minutes. */
    private TestSite feed(long now, Integer classInMinutes) throws Exception {
        StringBuilder items = new StringBuilder();
        // The loop condition also tests classInMinutes, so items are only built for the update
        // feed.
        for (int i = 1; i <= 8 && classInMinutes == null; i++) {
            items.append(i > 1 ? "," : "").append("{\"id\":\"n").append(i).append("\",\"title\":\"Note ").append(i)
                    .append("\",\"body\":\"New notes\",\"link\":\"/student/notes\"}");
        }
        // startAt is now plus the minutes in milliseconds. For example, 5 gives now + 300000.
        String classes = classInMinutes == null ? "" : "{\"id\":\"c1\",\"title\":\"Physics\",\"startAt\":"
                + (now + classInMinutes * 60000L) + "}";
        // reminderMinutes of 15 is the lead time the class tests measure against.
        return new TestSite().on("/api/app/feed", 200, "{\"serverTime\":" + now + ",\"reminderMinutes\":15,"
                + "\"items\":[" + items + "],\"classes\":[" + classes + "]}");
    }

    @Test
    public void newItemsAreNotifiedOnceEachAtMostSixAPollAfterTheFirstRun() throws Exception {
        try (TestSite site = feed(1_700_000_000_000L, null)) {
            assertEquals(ListenableWorker.Result.success(), poll());
            assertEquals(0, posted().size()); // the first run only seeds "since"
            poll();
            // The second request asks for items since the first response's serverTime and carries
            // the stored token.
            assertTrue(site.seen.get(1).startsWith("/api/app/feed?since=1700000000000 null tok"));
            // All eight items are new, but this poll posts only six. The next poll posts the other
            // two, and the one after adds none, so each item notifies once.
            assertEquals(6, posted().size());
            poll();
            poll();
            assertEquals(8, posted().size());
            // Update items use the updates channel, not the class channel.
            assertEquals(Notify.CH_UPDATES, posted().get(7).getChannelId());
        }
    }

    @Test
    public void closeClassIsRemindedAtOnce() throws Exception {
        // A class 5 minutes away is inside the 15-minute lead, so the poll posts straight away
        // instead of arming an alarm.
        try (TestSite site = feed(System.currentTimeMillis(), 5)) {
            poll();
            assertEquals(1, posted().size());
            Notification n = posted().get(0);
            assertEquals(Notify.CH_CLASS, n.getChannelId());
            assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("🔴 Class starts in "));
            assertEquals("Physics — tap to join on Zoom", n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void armedAlarmPostsTheClassReminderBeforeTheStartOnly() throws Exception {
        // A class 40 minutes away is outside the lead, so the poll only arms an alarm.
        try (TestSite site = feed(System.currentTimeMillis(), 40)) {
            poll();
        }
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        assertEquals(0, posted().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long startAt = shadowOf(alarm.operation).getSavedIntent().getLongExtra("startAt", 0);
        // Without the exact-alarm grant the alarm gets a window from a minute before the lead.
        assertEquals(startAt - 16 * 60000L, alarm.triggerAtTime);

        // send delivers the saved broadcast to ReminderReceiver, and idling the main looper lets
        // onReceive run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Notify.CH_CLASS, posted().get(0).getChannelId());
        // The alarm fires about 40 minutes before the start, which the receiver's rounding down
        // reports as 39.
        assertEquals("🔴 Class starts in 39 min", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The id@startAt key is recorded so a later poll won't post the same reminder.
        assertTrue(Notify.prefs(ctx).getStringSet("reminded", null).contains("c1@" + startAt));

        // After the start the same alarm posts nothing.
        new ReminderReceiver().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent()
                .putExtra("startAt", System.currentTimeMillis() - 1000));
        assertEquals(1, posted().size());
    }

    @Test
    public void revokedTokenClearsTheDeviceAndOtherFailuresRetry() throws Exception {
        // A saved file lets the test see that a revoked token also wipes the offline downloads.
        Files.write(OfflineStore.videoFile(ctx, "rec-101").toPath(), new byte[10]);
        try (TestSite site = new TestSite().on("/api/app/feed", 500, "")) {
            // A 500 makes the worker ask for a retry and leaves the token in place.
            assertEquals(ListenableWorker.Result.retry(), poll());
        }
        try (TestSite site = new TestSite().on("/api/app/feed", 401, "")) {
            // A 401 ends the poll as a success, but it clears the token and removes the saved
            // recordings.
            assertEquals(ListenableWorker.Result.success(), poll());
        }
        assertNull(Notify.prefs(ctx).getString("deviceToken", null));
        assertFalse(OfflineStore.videoFile(ctx, "rec-101").exists());
    }
}
