package lk.scientiq.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static lk.scientiq.app.TestSite.bridge;
import static lk.scientiq.app.TestSite.web;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 16: the bridge's players and PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final File recording = new File("stubs/recordings/rec-101.mp4");

    /** Plays what the app started until the recording is ready, seeks where a viewer would, then closes it. */
    private Intent playAndClose(Intent started, long seekMs) throws Exception {
        Activity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (seekMs >= 0) {
            ViewGroup content = player.findViewById(android.R.id.content);
            ((PlayerView) content.getChildAt(0)).getPlayer().seekTo(seekMs);
        }
        player.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        return shadowOf(player).getResultIntent();
    }

    @Test
    public void playVideoHandsThePositionBackToThePage() throws Exception {
        Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(app, "playVideo", "{\"id\":\"rec-101\",\"url\":\"" + Uri.fromFile(recording.getAbsoluteFile())
                + "\",\"title\":\"Organic chemistry\",\"startSec\":1.5}");
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        Intent result = playAndClose(started.intent, -1);
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("window.__scientiqNativeClosed&&window.__scientiqNativeClosed('rec-101',1,2)",
                shadowOf(web(app)).getLastEvaluatedJavascript());
    }

    @Test
    public void playOfflineStartsAtTheSavedPositionAndSavesTheNewOne() throws Exception {
        Files.copy(recording.toPath(), OfflineStore.videoFile(ctx, "rec-101").toPath());
        Notify.prefs(ctx).edit().putLong("offpos:rec-101", 700).apply();
        Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(app, "playOffline", "rec-101");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OfflineStore.videoFile(ctx, "rec-101").getAbsolutePath(), started.getStringExtra("file"));
        assertEquals(700, started.getLongExtra("startMs", 0));
        Intent result = playAndClose(started, 1200);
        assertEquals(1200, result.getLongExtra("posMs", 0));
        assertEquals(1200, Notify.prefs(ctx).getLong("offpos:rec-101", 0));
    }
}
