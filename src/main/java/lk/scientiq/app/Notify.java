/*
 * Gathers the app's notification and background-scheduling helpers around one private preferences
 * file. show creates the two channels, checks that posting is allowed, and posts a notification
 * whose tap opens MainActivity at a site path built by openIntent. scheduleReminder arms an alarm
 * that broadcasts to ReminderReceiver, while scheduleSync and stopSync start and cancel the
 * FeedWorker jobs under the unique names feed and feed-now.
 */
package lk.scientiq.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Channels, posting, class-reminder scheduling, and scheduling of the feed poll. */
final class Notify {
    static final String CH_CLASS = "class_reminders";
    static final String CH_UPDATES = "updates";
    static final String EXTRA_URL = "open_url";
    /**
     * Name of the private preferences file that holds the device token and the feed state the
     * workers read.
     */
    static final String PREFS = "scientiq";

    private Notify() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs before every post; recreating a channel that already exists leaves the user's settings
     * for it in place.
     */
    static void createChannels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel cls = new NotificationChannel(CH_CLASS, "Class reminders",
                NotificationManager.IMPORTANCE_HIGH);
        cls.setDescription("15 minutes before a Zoom class starts");
        NotificationChannel up = new NotificationChannel(CH_UPDATES, "New content & announcements",
                NotificationManager.IMPORTANCE_DEFAULT);
        up.setDescription("New recordings, papers, notes, announcements and messages from your teacher");
        nm.createNotificationChannel(cls);
        nm.createNotificationChannel(up);
    }

    /** True when we're allowed to show system notifications. */
    static boolean allowed(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled exists only from Android N, so older versions are treated as
        // enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm.areNotificationsEnabled();
    }

    /** Intent that opens the app straight at a given site path. */
    static PendingIntent openIntent(Context c, String path, int reqCode) {
        Intent i = new Intent(c, MainActivity.class);
        // A null or empty path opens the dashboard; e.g. /student/classes becomes SITE_URL
        // followed by /student/classes.
        i.putExtra(EXTRA_URL, BuildConfig.SITE_URL + (path == null || path.isEmpty() ? "/student/dashboard" : path));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps PendingIntents for different targets apart; with the same code,
        // FLAG_UPDATE_CURRENT overwrites the earlier intent's URL.
        return PendingIntent.getActivity(c, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void show(Context c, String channel, int id, String title, String body, String open) {
        createChannels(c);
        if (!allowed(c)) return;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        // The notification id doubles as the PendingIntent request code, so each notification
        // keeps its own target path; posting again with the same id replaces the notification
        // already shown.
        b.setSmallIcon(R.drawable.ic_stat_scientiq)
         .setColor(0xFF4DA3FF)
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setAutoCancel(true)
         .setContentIntent(openIntent(c, open, id));
        // Before Android O there are no channels, so priority plus default sound, vibration and
        // lights are set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(CH_CLASS.equals(channel) ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
             .setDefaults(Notification.DEFAULT_ALL);
        }
        if (CH_CLASS.equals(channel)) b.setCategory(Notification.CATEGORY_REMINDER);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
    }

    /** Schedule an alarm that fires the class reminder, exact when the system allows it. */
    static void scheduleReminder(Context c, String classId, String title, long triggerAt, long startAt) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, ReminderReceiver.class);
        i.putExtra("id", classId); i.putExtra("title", title); i.putExtra("startAt", startAt);
        // The request code comes from the class id plus the start time, so scheduling the same
        // class again replaces its pending alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(c, (classId + startAt).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before Android S exact alarms need no special permission; from S on,
        // canScheduleExactAlarms decides.
        boolean canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        // When exact alarms are not allowed, the window starts one minute early and spans four
        // minutes, e.g. a 10:00 trigger fires between 9:59 and 10:03.
        if (canExact) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            else
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            // Fall back to an inexact window.
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt - 60_000L, 4 * 60_000L, pi);
        }
    }

    /** Schedule the background content poll (every 15 min). */
    static void scheduleSync(Context c, boolean immediate) {
        Constraints net = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager wm = WorkManager.getInstance(c);
        // KEEP leaves an existing periodic job and its timing untouched, so repeated calls do not
        // reset the 15-minute cycle.
        wm.enqueueUniquePeriodicWork("feed", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(FeedWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(net).build());
        if (immediate) {
            // REPLACE cancels a still-pending immediate poll and enqueues a fresh one; both jobs
            // wait for a connected network.
            wm.enqueueUniqueWork("feed-now", ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(FeedWorker.class).setConstraints(net).build());
        }
    }

    /**
     * Cancels both the periodic and the immediate poll; reminder alarms already armed are not
     * touched.
     */
    static void stopSync(Context c) {
        WorkManager.getInstance(c).cancelUniqueWork("feed");
        WorkManager.getInstance(c).cancelUniqueWork("feed-now");
    }
}
