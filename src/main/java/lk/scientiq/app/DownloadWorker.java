/*
 * Downloads one recording into app storage as a WorkManager job running in the foreground. doWork
 * asks the site for a download URL using the stored device token. It streams the file into a part
 * file, resuming with an HTTP Range request when bytes are already there, then renames it to the
 * final video file and records its metadata through OfflineStore. Along the way setProg writes a
 * state|done|total string for each recording id, and foregroundInfo rebuilds the ongoing
 * notification as the percentage changes.
 */
package lk.scientiq.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads a recording for offline viewing. Runs as a foreground worker, lets WorkManager
 * retry on failure, and writes to a .part file so an interrupted download resumes from where
 * it stopped (HTTP Range) instead of starting over.
 */
public class DownloadWorker extends Worker {

    /**
     * Channel id for the low-importance download notification; foregroundInfo creates it on demand
     * because Notify.createChannels only makes the class and updates channels.
     */
    static final String CH_DL = "downloads";

    public DownloadWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /**
     * Stores progress as one string under the recording id, e.g. downloading|41943040|104857600; a
     * total of 0 means the size is unknown.
     */
    private void setProg(String id, String state, long done, long total) {
        OfflineStore.prog(getApplicationContext()).edit()
                .putString(id, state + "|" + done + "|" + total).apply();
    }

    /**
     * A negative pct shows an indeterminate bar with the text Starting…, otherwise a 0–100 bar
     * with the percentage as text.
     */
    private ForegroundInfo foregroundInfo(String title, int pct) {
        Context ctx = getApplicationContext();
        Notify.createChannels(ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Ensure the downloads channel exists; keep it quiet.
            if (nm.getNotificationChannel(CH_DL) == null) {
                NotificationChannel ch = new NotificationChannel(CH_DL, "Downloads", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Recordings being saved for offline viewing");
                nm.createNotificationChannel(ch);
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CH_DL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_scientiq)
         .setContentTitle("Downloading: " + title)
         .setContentText(pct >= 0 ? pct + "%" : "Starting…")
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setProgress(100, Math.max(0, pct), pct < 0)
         .setContentIntent(Notify.openIntent(ctx, "/__offline/downloads", 7001));
        // Masking the work id's hash to 12 bits keeps ids in 7000–11095, so concurrent downloads
        // usually get separate notifications.
        int notifId = 7000 + (getId().hashCode() & 0xFFF);
        // From Android Q on, the data-sync foreground service type is passed with the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(notifId, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(notifId, b.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Data in = getInputData();
        String id = in.getString("id");
        String metaJson = in.getString("meta");
        // A bad id or missing metadata fails at once without recording any progress.
        if (!OfflineStore.safeId(id) || metaJson == null) return Result.failure();

        SharedPreferences p = Notify.prefs(ctx);
        String token = p.getString("deviceToken", null);
        // Without a device token nothing can be requested, so the download is marked failed for
        // good.
        if (token == null) { setProg(id, "failed", 0, 0); return Result.failure(); }

        String title = "Recording";
        // Malformed metadata keeps the default title here.
        try { title = new JSONObject(metaJson).optString("title", "Recording"); } catch (Exception e) {}

        // Become a foreground service so Android won't kill the download mid-flight.
        try { setForegroundAsync(foregroundInfo(title, -1)).get(); } catch (Exception ignored) {}

        File part = OfflineStore.partFile(ctx, id);
        File target = OfflineStore.videoFile(ctx, id);

        try {
            // 1) Ask the site for the download URL of this recording.
            URL api = new URL(BuildConfig.SITE_URL + "/api/app/offline-url?id=" + Uri.encode(id));
            HttpURLConnection c = (HttpURLConnection) api.openConnection();
            c.setRequestProperty("X-Device-Token", token);
            c.setConnectTimeout(15000); c.setReadTimeout(15000);
            int code = c.getResponseCode();
            if (code == 401 || code == 403 || code == 404) {
                // Not authorized or not found — stop for good.
                setProg(id, "failed", 0, 0);
                return Result.failure();
            }
            // Any other status, e.g. 500, is treated as temporary: progress keeps the current part
            // size and the job is retried.
            if (code != 200) { setProg(id, "queued", part.length(), 0); return Result.retry(); }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String ln; while ((ln = r.readLine()) != null) sb.append(ln);
            }
            // The response must be a JSON object with a url field; a missing field throws and
            // lands in the catch, which retries.
            String url = new JSONObject(sb.toString()).getString("url");

            // 2) Download with HTTP Range resume.
            long have = part.exists() ? part.length() : 0;
            HttpURLConnection dl = (HttpURLConnection) new URL(url).openConnection();
            dl.setConnectTimeout(20000); dl.setReadTimeout(30000);
            if (have > 0) dl.setRequestProperty("Range", "bytes=" + have + "-");
            int dcode = dl.getResponseCode();
            if (dcode == 416) { // requested range not satisfiable — restart cleanly
                // Deleting the part makes the next attempt request the whole file without a Range
                // header.
                part.delete(); return Result.retry();
            }
            if (dcode != 200 && dcode != 206) { setProg(id, "queued", have, 0); return Result.retry(); }
            if (dcode == 200) have = 0; // server ignored Range — start over
            // Content length of a 206 covers only the remaining bytes. For example, 40 MB already
            // stored plus a 60 MB response gives a total of 100 MB. An unknown length (-1) leaves
            // the total at 0, unknown.
            long total = dl.getContentLengthLong() < 0 ? 0 : have + dl.getContentLengthLong();
            setProg(id, "downloading", have, total);

            long lastNote = 0; int lastPct = -1;
            // The part is appended to only on 206; after a 200 it is opened without append,
            // truncating stale bytes so the full body starts at offset 0.
            try (InputStream body = dl.getInputStream();
                 FileOutputStream fos = new FileOutputStream(part, dcode == 206)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = body.read(buf)) > 0) {
                    // On a stop request the bytes written so far stay in the part file for the
                    // next attempt to resume from.
                    if (isStopped()) { setProg(id, "queued", have, total); return Result.retry(); }
                    fos.write(buf, 0, n); have += n;
                    long now = System.currentTimeMillis();
                    // Progress is written at most about every 700 ms, so a fast connection does
                    // not flood preferences and the notification manager.
                    if (now - lastNote > 700) {
                        setProg(id, "downloading", have, total);
                        // Example: 30 MB of a 120 MB total gives 25; with an unknown total pct
                        // stays -1 and the bar stays indeterminate. The notification is rebuilt
                        // only when the whole percentage changes.
                        int pct = total > 0 ? (int) (have * 100 / total) : -1;
                        if (pct != lastPct) { try { setForegroundAsync(foregroundInfo(title, pct)); } catch (Exception ignored) {} lastPct = pct; }
                        lastNote = now;
                    }
                }
            }

            // 3) Verify completeness, then commit.
            if (total > 0 && have < total) { setProg(id, "queued", have, total); return Result.retry(); }
            // Removes any earlier copy before the finished part file takes its name.
            target.delete();
            if (!part.renameTo(target)) { setProg(id, "failed", have, total); return Result.failure(); }

            // The metadata passed in is saved with the final size in bytes and the completion time
            // in epoch milliseconds.
            JSONObject meta = new JSONObject(metaJson);
            meta.put("sizeBytes", target.length());
            meta.put("downloadedAt", System.currentTimeMillis());
            OfflineStore.put(ctx, meta);
            setProg(id, "done", target.length(), target.length());
            // The notification id derives from the recording id, so saving the same recording
            // again replaces its earlier notice.
            Notify.show(ctx, Notify.CH_UPDATES, ("dl" + id).hashCode(), "✅ Saved for offline",
                    title + " — watch it any time in Downloads, even without internet.", "/__offline/downloads");
            return Result.success();
        } catch (Exception e) {
            // Keep partial progress and retry; give up after 8 attempts.
            boolean giveUp = getRunAttemptCount() >= 8;
            // getRunAttemptCount is 0 on the first run, so an exception in the ninth run gives up;
            // the record stores the part's length as done and 0 as an unknown total.
            setProg(id, giveUp ? "failed" : "queued", part.exists() ? part.length() : 0, 0);
            return giveUp ? Result.failure() : Result.retry();
        }
    }
}
