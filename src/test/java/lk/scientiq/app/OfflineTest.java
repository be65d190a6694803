/*
 * Covers offline recordings end to end. The bridge queues a download as unique work named dl-ID,
 * and the worker asks /api/app/offline-url for a link and fetches it into the part file. The
 * bridge then lists, retries and deletes entries. setUp installs a test WorkManager that keeps a
 * real single-thread executor, so download waits for the work by polling its WorkInfo. The last
 * test requests the /__offline/ paths, both through the WebView client and through the service
 * worker's client.
 */
package lk.scientiq.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import static lk.scientiq.app.TestSite.bridge;
import static lk.scientiq.app.TestSite.request;
import static lk.scientiq.app.TestSite.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 10 and 17: offline downloads through the bridge and DownloadWorker, and /__offline/. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private static final String SITE = BuildConfig.SITE_URL;
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final byte[] video = new byte[1000];
    private Activity app;

    @Before
    public void setUp() {
        // Each byte holds its index mod 256, so any misplaced range shows up as different bytes.
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        // PRESERVE_EXECUTORS keeps the given executor, so work runs on its own thread rather than
        // inline.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notify.prefs(ctx).edit().putString("deviceToken", "tok").apply();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Queues the download through the bridge and lets WorkManager run it to its end. */
    private WorkInfo download(String id) throws Exception {
        bridge(app, "downloadRecording", "{\"id\":\"" + id + "\",\"title\":\"Organic chemistry\"}");
        WorkManager wm = WorkManager.getInstance(ctx);
        WorkInfo w = wm.getWorkInfosForUniqueWork("dl-" + id).get().get(0);
        // The test WorkManager holds constrained work until the driver reports its constraints as
        // met.
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(w.getId());
        // Polls up to 200 times at 50 ms, 10 seconds in all, idling the main looper each pass so
        // main-thread callbacks from the work can run.
        for (int i = 0; i < 200 && !w.getState().isFinished(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            w = wm.getWorkInfoById(w.getId()).get();
        }
        return w;
    }

    private JSONObject firstDownload() throws Exception {
        return new JSONObject((String) bridge(app, "getDownloads")).getJSONArray("items").getJSONObject(0);
    }

    @Test
    public void downloadResumesSavesListsAndDeletes() throws Exception {
        try (TestSite site = new TestSite()
                .on("/api/app/offline-url", 200, "{\"url\":\"" + SITE + "/rec/rec-101.mp4\"}")
                .on("/rec/rec-101.mp4", 200, video)) {
            // 400 bytes already in the part file stand for a download that stopped partway.
            try (FileOutputStream part = new FileOutputStream(OfflineStore.partFile(ctx, "rec-101"))) {
                part.write(video, 0, 400);
            }
            assertEquals(WorkInfo.State.SUCCEEDED, download("rec-101").getState());
            // The media request asks for bytes=400-, the length of the part already on disk.
            assertEquals(Arrays.asList("/api/app/offline-url?id=rec-101 null tok", "/rec/rec-101.mp4 bytes=400- null"),
                    site.seen);
        }
        // The finished file holds all 1000 bytes under the final name.
        assertArrayEquals(video, Files.readAllBytes(OfflineStore.videoFile(ctx, "rec-101").toPath()));
        List<Notification> posted = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("✅ Saved for offline", posted.get(posted.size() - 1).extras.getString(Notification.EXTRA_TITLE));

        JSONObject d = new JSONObject((String) bridge(app, "getDownloads"));
        // usedBytes counts the one 1000-byte file.
        assertEquals(1000, d.getLong("usedBytes"));
        assertTrue(d.getLong("freeBytes") > 0);
        JSONObject item = d.getJSONArray("items").getJSONObject(0);
        assertEquals("rec-101 done Organic chemistry",
                item.getString("id") + " " + item.getString("state") + " " + item.getString("title"));

        bridge(app, "deleteDownload", "rec-101");
        assertFalse(OfflineStore.videoFile(ctx, "rec-101").exists());
        // Only the text before ",\"free" is compared, because freeBytes depends on the disk.
        assertEquals("{\"items\":[],\"usedBytes\":0", ((String) bridge(app, "getDownloads")).split(",\"free")[0]);
    }

    @Test
    public void refusedDownloadIsListedFailedAndRetried() throws Exception {
        try (TestSite site = new TestSite().on("/api/app/offline-url", 404, "")) {
            // A 404 from offline-url ends the work as FAILED rather than retrying.
            assertEquals(WorkInfo.State.FAILED, download("rec-102").getState());
        }
        assertEquals("failed Organic chemistry", firstDownload().getString("state") + " " + firstDownload().getString("title"));
        // Retry re-enqueues the work under the same unique name, and the listing shows it as
        // queued.
        bridge(app, "retryDownload", "rec-102");
        assertEquals("queued", firstDownload().getString("state"));
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("dl-rec-102").get().get(0).getState());
    }

    @Test
    public void offlinePathsServeThePageAndTheSavedVideo() throws Exception {
        Files.write(OfflineStore.videoFile(ctx, "rec-101").toPath(), video);
        WebViewClient client = shadowOf(web(app)).getWebViewClient();
        WebResourceResponse whole = client.shouldInterceptRequest(web(app),
                request(SITE + "/__offline/video/rec-101.mp4", Collections.emptyMap()));
        assertEquals(200, whole.getStatusCode());
        assertArrayEquals(video, whole.getData().readAllBytes());
        // Range bytes=600- on a 1000-byte file gives a 206 with bytes 600 to 999, which is the
        // last 400.
        WebResourceResponse part = client.shouldInterceptRequest(web(app),
                request(SITE + "/__offline/video/rec-101.mp4", Collections.singletonMap("Range", "bytes=600-")));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 600-999/1000", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 600, 1000), part.getData().readAllBytes());
        // A lowercase range header is honoured too. A start at 1000 is past the last byte, 999, so
        // the answer is 416.
        assertEquals(416, client.shouldInterceptRequest(web(app), request(SITE + "/__offline/video/rec-101.mp4",
                Collections.singletonMap("range", "bytes=1000-"))).getStatusCode());
        // "r" fails safeId for being under three characters, and rec-999 has no file, so both give
        // 404.
        assertEquals(404, client.shouldInterceptRequest(web(app),
                request(SITE + "/__offline/video/r.mp4", Collections.emptyMap())).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web(app),
                request(SITE + "/__offline/video/rec-999.mp4", Collections.emptyMap())).getStatusCode());

        // The service worker's fetches get the same answers.
        WebResourceResponse page = ShadowServiceWorkerController.client.shouldInterceptRequest(
                request(SITE + "/__offline/downloads", Collections.emptyMap()));
        // The downloads page is HTML that calls the bridge's getDownloads.
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("ScientiqApp.getDownloads()"));
    }
}
