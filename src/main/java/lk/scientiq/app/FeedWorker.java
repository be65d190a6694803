/*
 * Polls the site's feed endpoint with the device token, posts up to six new-content notifications
 * per run, and arms or fires class reminders. State lives in the shared preferences: since holds
 * the server time of the last successful poll, shown holds item ids already notified, and reminded
 * holds id@start keys of classes already announced directly. Nothing is saved when the request or
 * parsing fails, so the next run repeats the same query.
 */
package lk.scientiq.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Poll the site for content + upcoming classes; raise notifications and arm reminders.
 * Remembers which items were already shown so they are not notified again.
 */
public class FeedWorker extends Worker {

    public FeedWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences p = Notify.prefs(ctx);
        String token = p.getString("deviceToken", null);
        // Without a token there is nothing to poll; success is returned so no retry is scheduled.
        if (token == null) return Result.success();           // not signed in

        long since = p.getLong("since", 0);
        if (since == 0) since = System.currentTimeMillis();   // never notify old items

        try {
            URL url = new URL(BuildConfig.SITE_URL + "/api/app/feed?since=" + since);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setRequestProperty("X-Device-Token", token);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code == 401 || code == 403) { // device no longer authorized
                // The token is dropped and offline recordings are removed; later runs then stop at
                // the token check until a new token is stored.
                p.edit().remove("deviceToken").apply();
                OfflineStore.removeAll(ctx);  // wipe downloaded content
                return Result.success();
            }
            if (code != 200) return Result.retry();

            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String ln; while ((ln = r.readLine()) != null) sb.append(ln);
            }
            JSONObject json = new JSONObject(sb.toString());
            // If the response lacks serverTime, the local clock is used and the offset is 0.
            long serverNow = json.optLong("serverTime", System.currentTimeMillis());
            long offset = serverNow - System.currentTimeMillis(); // class start times are in server time
            // Minutes of warning before a class; 15 when the server sends none.
            int leadMin = json.optInt("reminderMinutes", 15);

            Set<String> shown = new HashSet<>(p.getStringSet("shown", new HashSet<>()));
            JSONArray items = json.optJSONArray("items");
            if (items != null && p.getLong("since", 0) != 0) { // first run only seeds — no spam on install
                int shownCount = 0;
                // At most six notifications are posted per run; items beyond that are not added to
                // shown in this run.
                for (int i = 0; i < items.length() && shownCount < 6; i++) {
                    JSONObject it = items.getJSONObject(i);
                    String id = it.optString("id");
                    if (shown.contains(id)) continue;
                    shown.add(id);
                    Notify.show(ctx, Notify.CH_UPDATES, id.hashCode(), it.optString("title"),
                            it.optString("body"), it.optString("link"));
                    shownCount++;
                }
            }

            // Class reminders — arm alarms + immediate notice when close.
            Set<String> reminded = new HashSet<>(p.getStringSet("reminded", new HashSet<>()));
            JSONArray classes = json.optJSONArray("classes");
            if (classes != null) {
                long nowMs = System.currentTimeMillis();
                for (int i = 0; i < classes.length(); i++) {
                    JSONObject cl = classes.getJSONObject(i);
                    String id = cl.optString("id");
                    // Converts the server start time to the local clock; e.g. a server 2 minutes
                    // ahead gives an offset of 120000, so a start of T on the server becomes T
                    // minus 120000 locally.
                    long startAt = cl.optLong("startAt") - offset;
                    String key = id + "@" + startAt;
                    String name = cl.optString("title");
                    long warnAt = startAt - leadMin * 60000L;
                    // While the warning time is still ahead, an alarm is armed again on every
                    // poll; scheduleReminder keys it by id and start, so the same class replaces
                    // its alarm rather than adding one.
                    if (warnAt > nowMs) {
                        Notify.scheduleReminder(ctx, id, name, warnAt, startAt);
                    } else if (nowMs < startAt && !reminded.contains(key)) {
                        reminded.add(key);
                        // Whole minutes rounded down, at least 1: 9.5 minutes left shows 9, and 30
                        // seconds left shows 1.
                        long mins = Math.max(1, (startAt - nowMs) / 60000);
                        Notify.show(ctx, Notify.CH_CLASS, key.hashCode(),
                                "🔴 Class starts in " + mins + " min", name + " — tap to join on Zoom",
                                "/student/classes");
                    }
                }
            }

            // Cap stored sets so they don't grow forever.
            if (shown.size() > 300) shown.clear();
            if (reminded.size() > 200) reminded.clear();
            // since is saved in server time, matching the time base of the next since query.
            p.edit().putLong("since", serverNow).putStringSet("shown", shown).putStringSet("reminded", reminded).apply();
        } catch (Exception e) {
            // Any network or JSON error retries with nothing saved.
            return Result.retry();
        }
        return Result.success();
    }
}
