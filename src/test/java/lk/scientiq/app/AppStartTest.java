/*
 * Robolectric tests that start MainActivity with different intents and check the first page its
 * WebView loads. They also check that the saved bar colour is restored, and that the "feed" work
 * is enqueued when a device token is stored. TestSite.web supplies the WebView whose last loaded
 * URL is checked.
 */
package lk.scientiq.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static lk.scientiq.app.TestSite.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 12: the start, and a notification tap. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final String SITE = BuildConfig.SITE_URL;

    private Activity start(Intent i) {
        // setup runs create, start and resume, so the first page load has been requested by the
        // time this returns.
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    @Test
    public void startOpensLoginOrASiteLinkAndAppliesSavedState() throws Exception {
        // A null intent stands for a plain launch, which lands on the login page.
        assertEquals(SITE + "/login", shadowOf(web(start(null))).getLastLoadedUrl());
        // When both are present, open_url wins over the intent's data.
        Intent deep = new Intent(ctx, MainActivity.class).putExtra("open_url", SITE + "/student/notes")
                .setData(Uri.parse(SITE + "/student/papers"));
        assertEquals(SITE + "/student/notes", shadowOf(web(start(deep))).getLastLoadedUrl());
        // A view intent for another host is not followed, and the app falls back to login.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/student"));
        assertEquals(SITE + "/login", shadowOf(web(start(other))).getLastLoadedUrl());

        // The test WorkManager must be initialised before the activity enqueues the "feed" work it
        // starts when a token exists.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        Notify.prefs(ctx).edit().putString("deviceToken", "tok").apply();
        // An opaque colour saved under "bars", which the next start is expected to apply to the
        // status bar.
        ctx.getSharedPreferences("bars", Context.MODE_PRIVATE).edit().putInt("color", 0xFF112233).apply();
        Activity a = start(null);
        assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("feed").get().get(0).getState());
    }

    @Test
    public void notificationTapOpensItsPage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // getSavedIntent unwraps the PendingIntent that Notify.openIntent builds, so the tap can
        // be delivered as a new intent.
        Intent tap = shadowOf(Notify.openIntent(ctx, "/student/classes", 1)).getSavedIntent();
        c.newIntent(tap);
        assertEquals(SITE + "/student/classes", shadowOf(web(c.get())).getLastLoadedUrl());
        // An outside link delivered later is ignored, leaving the loaded page unchanged.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")));
        assertEquals(SITE + "/student/classes", shadowOf(web(c.get())).getLastLoadedUrl());
    }
}
