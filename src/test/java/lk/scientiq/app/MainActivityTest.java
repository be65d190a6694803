/*
 * Robolectric tests of what MainActivity does around its WebView. They cover link routing, the
 * error page and pull to refresh, the file chooser, full-screen video with back, the update check,
 * JavaScript bridge calls and the boot receiver. setUp initialises the test WorkManager before
 * building the activity so that any work it enqueues can be inspected. TestSite helpers supply the
 * WebView, fake requests and bridge calls. Tests that need the network start a TestSite and wait
 * for it to record a request before checking.
 */
package lk.scientiq.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static lk.scientiq.app.TestSite.bridge;
import static lk.scientiq.app.TestSite.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 5, 6, 7, 8, 9 and 15: what MainActivity and BootReceiver do around the WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = BuildConfig.SITE_URL;
    private final Application ctx = RuntimeEnvironment.getApplication();
    private Activity app;
    private WebView web;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = TestSite.web(app);
    }

    /**
     * Returns the state of the unique "feed" work, or null when it has never been enqueued.
     */
    private WorkInfo.State feedPoll() throws Exception {
        List<WorkInfo> w = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("feed").get();
        return w.isEmpty() ? null : w.get(0).getState();
    }

    @Test
    public void siteLinksStayAndOthersOpenOutside() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView goes on to load the site page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(SITE + "/student/notes", null)));
        // An outside host, a mail link and an APK on the site are all handed to another app, so
        // not every site URL stays in the WebView.
        for (String url : Arrays.asList("https://elsewhere.example/x", "mailto:teacher@site.example", SITE + "/app/v2.apk")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, null)));
            Intent out = shadowOf(app).getNextStartedActivity();
            // Comparing action and data together shows which URL each view intent carried.
            assertEquals(Intent.ACTION_VIEW + " " + url, out.getAction() + " " + out.getDataString());
        }
        // A download started by the page is opened through a view intent as well.
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + "/papers/p1.pdf", "", "", "application/pdf", 10);
        assertEquals(SITE + "/papers/p1.pdf", shadowOf(app).getNextStartedActivity().getDataString());

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, which
        // takes the no-app path.
        shadowOf(ctx).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/y", null));
        assertEquals("No app on this phone can open this link.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loadErrorShowsTheOfflinePageAndPullToRefreshRetries() throws Exception {
        // The error argument is null; the failed request alone brings up the offline page.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(SITE + "/student", null), null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/__offline/downloads"));
        // SwipeRefreshLayout has no getter for its listener, so the test reads the private
        // mListener field by reflection.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) f.get(app.findViewById(R.id.swipe));
        // The first refresh after the error loads SITE rather than reloading. The second, with no
        // error pending, reloads the current page.
        refresh.onRefresh();
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        refresh.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void fileChooserAnswersThePageOnceEach() {
        List<Object> answers = new ArrayList<>();
        // A stub for the chooser parameters. MODE_OPEN_MULTIPLE should make the chooser intent
        // allow several files.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri a = Uri.parse("content://files/a.pdf"), b = Uri.parse("content://files/b.pdf");
        // Several picks arrive as ClipData, one pick as the intent's data, and a cancel as no
        // intent at all. All three are tried in turn.
        ClipData two = ClipData.newRawUri("", a);
        two.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(two);
        for (Intent picked : Arrays.asList(several, new Intent().setData(a), null)) {
            // Each round opens a new chooser, and the callback records the URIs it is given or
            // null.
            shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                    v -> answers.add(v == null ? null : Arrays.asList(v)), params);
            ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
            Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // A cancel answers the page with null.
            shadowOf(app).receiveResult(chooser.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        }
        // Exactly three answers show that each callback was called once.
        assertEquals(Arrays.asList(Arrays.asList(a, b), Collections.singletonList(a), null), answers);
    }

    @Test
    public void backLeavesFullScreenVideoThenWalksTheHistory() {
        View video = new View(app);
        boolean[] hidden = {false};
        // The callback flags that the activity asked the page to leave full screen.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout fullscreen = app.findViewById(R.id.fullscreen);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertSame(video, fullscreen.getChildAt(0));
        // With history available, back still closes the video first and does not go back.
        shadowOf(web).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertTrue(hidden[0]);
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        app.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /** Starts the app with the site's version.json, and returns the dialog it shows, if any. */
    private AlertDialog updateDialog(String versionJson) throws Exception {
        // Clears dialogs left by earlier calls, so a start that shows no dialog reads as null.
        ShadowAlertDialog.reset();
        try (TestSite site = new TestSite().on("/app/version.json", 200, versionJson)) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The update check runs off the main thread. The loop waits up to 2 seconds (100 × 20
            // ms) for the request, then 200 ms more for the reply, and then the main looper is
            // idled to show the dialog.
            for (int i = 0; i < 100 && site.seen.isEmpty(); i++) Thread.sleep(20);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateCheckOffersAHigherVersionOnly() throws Exception {
        // versionCode 7 shows the dialog and 6 does not, so this build's versionCode is 6.
        AlertDialog d = updateDialog("{\"versionCode\":7,\"versionName\":\"1.6\",\"url\":\"/app/v1.6.apk\"}");
        assertEquals("Update available (v1.6)", shadowOf(d).getTitle());
        assertEquals("Later", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertTrue(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The relative url from version.json is resolved against the site.
        assertEquals(SITE + "/app/v1.6.apk", shadowOf(ctx).getNextStartedActivity().getDataString());

        // force hides the Later button and blocks cancelling, so the dialog can't be dismissed.
        d = updateDialog("{\"versionCode\":7,\"force\":true}");
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());

        assertNull(updateDialog("{\"versionCode\":6}"));
    }

    @Test
    public void bridgeSetsTheBarsAndGatesPullToRefresh() throws Exception {
        // An invalid colour is ignored, so the first valid one stays. It is also saved to the
        // "bars" preferences for the next start.
        bridge(app, "setSystemBars", "#112233", false);
        bridge(app, "setSystemBars", "not a colour", true);
        assertEquals(0xFF112233, app.getWindow().getStatusBarColor());
        assertEquals(0xFF112233, app.getWindow().getNavigationBarColor());
        assertEquals(0xFF112233, app.getSharedPreferences("bars", Context.MODE_PRIVATE).getInt("color", 0));
        SwipeRefreshLayout swipe = app.findViewById(R.id.swipe);
        // atTop false makes the swipe layout treat the page as scrolled, which blocks pull to
        // refresh; true allows it again.
        bridge(app, "atTop", false);
        assertTrue(swipe.canChildScrollUp());
        bridge(app, "atTop", true);
        assertFalse(swipe.canChildScrollUp());
    }

    @Test
    public void registerDeviceSchedulesThePollAndClearDeviceUndoesIt() throws Exception {
        // Registering stores the token and enqueues the feed poll.
        bridge(app, "registerDevice", "tok-1");
        assertEquals(true, bridge(app, "hasDevice"));
        assertEquals(WorkInfo.State.ENQUEUED, feedPoll());
        // A saved file checks that clearDevice also wipes the offline downloads.
        Files.write(OfflineStore.videoFile(ctx, "rec-101").toPath(), new byte[10]);
        bridge(app, "clearDevice");
        assertEquals(false, bridge(app, "hasDevice"));
        assertEquals(WorkInfo.State.CANCELLED, feedPoll());
        assertFalse(OfflineStore.videoFile(ctx, "rec-101").exists());
    }

    @Test
    public void bootSchedulesThePollOnlyWithAToken() throws Exception {
        // setPackage makes the broadcast explicit, so Robolectric delivers it to the app's
        // receiver.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName());
        ctx.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // With no token stored, boot leaves the feed unscheduled.
        assertNull(feedPoll());
        Notify.prefs(ctx).edit().putString("deviceToken", "tok-1").apply();
        ctx.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.ENQUEUED, feedPoll());
    }
}
