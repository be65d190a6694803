package lk.scientiq.app;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a site on the port of BuildConfig.SITE_URL, and the app's WebView and bridge. */
final class TestSite implements AutoCloseable {
    final HttpServer server;
    /** Each request as "path?query range token". */
    final List<String> seen = new CopyOnWriteArrayList<>();

    TestSite() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(BuildConfig.SITE_URL).getPort()), 0);
        server.start();
    }

    TestSite on(String path, int status, String body) {
        return on(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers path with status and body; "Range: bytes=N-" on a 200 gets the rest as a 206. */
    TestSite on(String path, int status, byte[] body) {
        server.createContext(path, x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            seen.add(x.getRequestURI() + " " + range + " " + x.getRequestHeaders().getFirst("X-Device-Token"));
            int from = range != null && status == 200 ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            if (from > 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            x.sendResponseHeaders(from > 0 ? 206 : status, body.length - from);
            try (OutputStream out = x.getResponseBody()) { out.write(body, from, body.length - from); }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.web);
    }

    /** Calls the page's ScientiqApp bridge as the page does. */
    static Object bridge(Activity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("ScientiqApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(bridge, args); }
        }
        throw new NoSuchMethodException(name);
    }

    static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
