/*
 * Keeps offline recordings in the app's private files directory. Each id maps to an .mp4 file,
 * with a .mp4.part file while it downloads. Metadata of finished recordings sits in a JSON array
 * in an atomically written index file, and progress sits in a private preferences file. Index
 * reads and rewrites go through synchronized static methods, so put and remove each read the whole
 * array, drop the matching id and write it back as one step under this class's lock. Callers must
 * check ids with safeId before building file names, because only remove checks an id itself.
 */
package lk.scientiq.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** The offline recordings: their files, the index of finished ones, and the download progress. */
final class OfflineStore {

    private OfflineStore() {}

    /** Ids of 3 to 64 letters, digits, '_' or '-' only, so that an id never names a path. */
    static boolean safeId(String id) {
        // matches needs the whole string to fit the pattern. So "rec-101" passes with 7
        // characters, "r" fails for being under 3, and anything with '.' or '/' fails.
        return id != null && id.matches("[A-Za-z0-9_-]{3,64}");
    }

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "offline");
        // mkdirs runs on every lookup so the directory exists before a file is opened in it. Its
        // result is ignored, since it is also false when the directory already exists.
        d.mkdirs();
        return d;
    }

    static File videoFile(Context c, String id) {
        return new File(dir(c), id + ".mp4");
    }

    /** The download in progress, renamed to videoFile once it is complete. */
    static File partFile(Context c, String id) {
        return new File(dir(c), id + ".mp4.part");
    }

    /** Download progress: "state|done|total" under the id, and the page's metadata under "meta:ID". */
    static SharedPreferences prog(Context c) {
        return c.getSharedPreferences("offline_progress", Context.MODE_PRIVATE);
    }

    private static AtomicFile indexFile(Context c) {
        return new AtomicFile(new File(c.getFilesDir(), "offline_index.json"));
    }

    /** The metadata of every finished recording. */
    static synchronized JSONArray index(Context c) {
        try {
            // Any failure yields an empty array, whether the file is missing or the JSON won't
            // parse, so an unreadable index reads as no downloads.
            return new JSONArray(new String(indexFile(c).readFully(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray(); // no index yet
        }
    }

    static synchronized JSONObject get(Context c, String id) {
        JSONArray all = index(c);
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            // Entries that are not objects are skipped, and optString gives an empty string for an
            // entry with no id.
            if (m != null && id.equals(m.optString("id"))) return m;
        }
        return null;
    }

    /** Adds a finished recording's metadata, replacing an entry with the same "id". */
    static synchronized void put(Context c, JSONObject meta) {
        // Removing before appending keeps at most one entry per id, and a replaced entry moves to
        // the end of the array.
        write(c, without(c, meta.optString("id")).put(meta));
    }

    /** Deletes a recording's file, its part file, its index entry and its progress. */
    static synchronized void remove(Context c, String id) {
        // Returning before any delete keeps a malformed id from naming a file outside the offline
        // directory.
        if (!safeId(id)) return;
        videoFile(c, id).delete();
        partFile(c, id).delete();
        write(c, without(c, id));
        // apply saves the preference change in the background, but the file deletes and the index
        // rewrite above are complete by the time this returns.
        prog(c).edit().remove(id).apply();
    }

    /** Deletes every offline file, the index and all progress. */
    static synchronized void removeAll(Context c) {
        File[] files = dir(c).listFiles();
        // listFiles returns null when the directory can't be listed, hence the check.
        if (files != null) for (File f : files) f.delete();
        // The index lives beside the offline directory, not in it, so it needs its own delete.
        indexFile(c).delete();
        prog(c).edit().clear().apply();
    }

    /**
     * Counts finished and .part files alike, without taking the lock, so a download in progress
     * adds the bytes it has so far.
     */
    static long usedBytes(Context c) {
        long n = 0;
        File[] files = dir(c).listFiles();
        if (files != null) for (File f : files) n += f.length();
        return n;
    }

    private static JSONArray without(Context c, String id) {
        JSONArray all = index(c), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            // Drops only the entries with a matching id and copies the rest in their original
            // order.
            if (m != null && !id.equals(m.optString("id"))) out.put(m);
        }
        return out;
    }

    private static void write(Context c, JSONArray all) {
        AtomicFile f = indexFile(c);
        FileOutputStream out = null;
        try {
            out = f.startWrite();
            out.write(all.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite commits the new contents. On any failure, failWrite discards the partial
            // write, the previous index stays as it was, and the error is swallowed.
            f.finishWrite(out);
        } catch (Exception e) {
            if (out != null) f.failWrite(out);
        }
    }
}
