/*
 * Runs when a class reminder alarm fires, carrying an id, a title and a start time. If the start
 * is still ahead, it marks the class as reminded in the shared preferences and posts a
 * notification with the minutes left.
 */
package lk.scientiq.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** The alarm armed by Notify.scheduleReminder: posts the class reminder unless the class has begun. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        long startAt = intent.getLongExtra("startAt", 0);
        long now = System.currentTimeMillis();
        if (now >= startAt) return; // too late to remind
        // Same key as FeedWorker's immediate reminder, so the next poll does not post it again.
        String key = id + "@" + startAt;
        SharedPreferences p = Notify.prefs(context);
        // Copied into a new set because the set returned by getStringSet must not be changed in
        // place, and storing a fresh instance makes the update persist.
        Set<String> reminded = new HashSet<>(p.getStringSet("reminded", new HashSet<>()));
        reminded.add(key);
        p.edit().putStringSet("reminded", reminded).apply();
        // Whole minutes, rounded down and at least 1. For example, 39.5 minutes left gives 39, and
        // 20 seconds left gives 1.
        long mins = Math.max(1, (startAt - now) / 60000);
        // Using key.hashCode() as the notification id means a repeat for the same class and start
        // replaces the earlier notification rather than stacking beside it.
        Notify.show(context, Notify.CH_CLASS, key.hashCode(), "🔴 Class starts in " + mins + " min",
                intent.getStringExtra("title") + " — tap to join on Zoom", "/student/classes");
    }
}
