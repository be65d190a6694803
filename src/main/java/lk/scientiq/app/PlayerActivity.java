/*
 * Plays one recording full screen with a Media3 ExoPlayer, from "url" when the intent has one and
 * otherwise from the local path in "file". onCreate builds the view and the player and starts
 * playback at "startMs". finish reads the position and duration into the result, and onDestroy
 * releases the player afterwards, so finish depends on the player still being alive.
 */
package lk.scientiq.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.tracing.ApiModelHelper;

import java.io.File;
import java.util.Collections;

/**
 * Full-screen native player for a recording online ("url") or saved for offline ("file"). Its
 * result hands back the id, position and duration; a saved file also keeps its position in
 * Notify prefs under "offpos:ID", where playOffline starts from.
 */
public class PlayerActivity extends Activity {

    private ExoPlayer player;
    private String id;
    private String file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // id and file are kept in fields because finish needs them to label the result and to
        // decide whether to save a position.
        id = in.getStringExtra("id");
        file = in.getStringExtra("file");
        String url = in.getStringExtra("url");
        setTitle(in.getStringExtra("title"));
        // Lay the video under a display cutout; the field exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            Notify$$ExternalSyntheticApiModelOutline0.m(lp,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        }

        PlayerView view = new PlayerView(this);
        setContentView(view);
        player = new ExoPlayer.Builder(this).build();
        view.setPlayer(player);
        // url takes precedence, and file is only read when url is absent.
        player.setMediaItem(MediaItem.fromUri(url != null ? Uri.parse(url) : Uri.fromFile(new File(file))));
        // Seeking before prepare sets the starting point, and a missing startMs starts from the
        // beginning.
        player.seekTo(in.getLongExtra("startMs", 0));
        player.prepare();
        player.play();

        // A drag along the seek bar must not be taken for the system Back gesture (API 29+).
        DefaultTimeBar bar = view.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bar != null) {
            // The exclusion is recomputed on every layout. r - l and b - t are the bar's width and
            // height, so a 1080 by 48 bar excludes Rect(0, 0, 1080, 48), which is the whole bar in
            // its own coordinates.
            bar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                    ApiModelHelper.setSystemGestureExclusionRects(bar,
                            Collections.singletonList(new Rect(0, 0, r - l, b - t))));
        }
    }

    @Override
    public void finish() {
        // Read here, before super.finish, so the result carries the position when the activity
        // closes.
        long pos = player.getCurrentPosition();
        // Clamping means a caller sees 0 for an unknown duration, never a negative value.
        long dur = Math.max(0, player.getDuration()); // unknown duration is negative
        // Only offline plays save a position, keyed by id. Online plays hand theirs back only
        // through the result intent.
        if (file != null) Notify.prefs(this).edit().putLong("offpos:" + id, pos).apply();
        setResult(RESULT_OK, new Intent().putExtra("id", id).putExtra("posMs", pos).putExtra("durMs", dur));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's resources. finish has already taken what it needs from it.
        player.release();
        super.onDestroy();
    }
}
