/*
 * Base for the Robolectric board tests. Before each test it starts an HTTP server on a free
 * loopback port, records every get_data.php request and answers it from fields the test sets, and
 * stores the URL as api_url; after each test it stops the server. Tests set status, answer, files
 * or gate before calling open() or poll(), then read queries and requests. The helpers advance the
 * paused main looper in step with real sleeps, so results posted from other threads get delivered.
 * Frame records drawing calls so custom views can be checked.
 */
package com.dravitix.tablegoldprice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Opens MainActivity on a TV-sized screen against the test's own backend: an HTTP server on
 * 127.0.0.1 that answers get_data.php with the test's status and JSON, and other paths with the
 * test's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class ActivityHarness {

    /**
     * A new server is created for each test and stopped in stopBackend.
     */
    HttpServer server;
    /**
     * Marked volatile because the test thread writes it and the server's handler thread reads it.
     * The same holds for answer and gate.
     */
    volatile int status = 200;
    /** The answer, with ' for " so that tests can write it inline. */
    volatile String answer = "{'error':'none yet'}";
    /**
     * Keys are whole request paths, such as /board/logos/7.png. A path with no entry is answered
     * 404 with no body.
     */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * Holds the raw query string of each get_data.php request, in arrival order. The handler adds
     * to it while synchronized on the list itself.
     */
    final List<String> queries = new ArrayList<>();
    /**
     * Counted before the gate is awaited, so a test can see that a request has arrived while its
     * answer is still held.
     */
    final AtomicInteger requests = new AtomicInteger();
    /** get_data.php holds its answer until this opens. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    String apiUrl;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" receives every path, so both files and the API go through this
        // handler.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            int code = body == null ? 404 : 200;
            // The path is matched with endsWith, so any prefix such as /board still reaches the
            // API branch, and that branch overrides any file stored under the same path.
            if (path.endsWith("/api/get_data.php")) {
                synchronized (queries) { queries.add(exchange.getRequestURI().getQuery()); }
                requests.incrementAndGet();
                try { gate.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                // Status and answer are read only after the gate opens, so a test can change them
                // while a request is being held.
                code = status;
                // Every ' becomes ", so {'a':1} is sent as {"a":1}. A literal apostrophe therefore
                // cannot appear in an answer.
                body = answer.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpExchange that the response has no body, which is what a
            // missing file gets.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
        // The /board prefix lets tests build sibling URLs by replacing api/get_data.php, for
        // example …/board/app.apk or …/board/logos/9.png.
        apiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/board/api/get_data.php";
        // Only api_url is stored, so shop_code stays unset and the board starts with its default
        // shop.
        prefs().edit().putString("api_url", apiUrl).commit();
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GoldPriceData", Context.MODE_PRIVATE);
    }

    /** Opens the board and waits for its first answer from the backend. */
    ActivityController<MainActivity> open() {
        // The count is taken before the activity is built, so the request made during setup is the
        // one waited for.
        int before = requests.get();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> requests.get() > before);
        idle();
        return controller;
    }

    /** Lets the main looper run the tasks that the app's background thread posts to it. */
    static void idle() {
        // Ten rounds of a 30 ms sleep followed by running the due tasks give other threads about
        // 300 ms to post. idle() runs only the tasks due now and never moves the looper clock.
        for (int i = 0; i < 10; i++) {
            sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void idleFor(long millis) {
        // This advances the looper clock and runs delayed tasks up to that point; for example,
        // 15000 fires the board's 15 s poll. The idle() that follows then delivers whatever other
        // threads post in response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // The limit is 250 tries of 20 ms, about 5 s of real time, before the test fails. The
        // looper is run before each check, so posted tasks can make the condition true.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("timed out");
    }

    static void sleep(long millis) {
        // Interruption is rethrown unchecked so that callers need not declare it.
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Lets the next 15 s poll reach the backend and its answer reach the board. */
    void poll() {
        int before = requests.get();
        idleFor(15000);
        waitFor(() -> requests.get() > before);
        idle();
    }

    /** What one row of the table shows, its cells joined with " | ". */
    static String row(MainActivity board, int position) {
        RecyclerView list = board.findViewById(R.id.gold_price_list);
        // Only laid-out rows can be read. Any other position gives null here, and the loop below
        // then throws.
        ViewGroup row = (ViewGroup) list.getLayoutManager().findViewByPosition(position);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // For example, "SJC | 7.850.000 | 8.050.000". Every child of the row must be a
            // TextView.
            cells.append(i == 0 ? "" : " | ").append(((TextView) row.getChildAt(i)).getText());
        }
        return cells.toString();
    }

    static String text(MainActivity board, int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first in pre-order and includes the root itself. It returns the
        // first match, or null when no view has the type.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A canvas that keeps the circles and lines drawn on it: {x, y, radius} and {x0, y0, x1, y1, colour}. */
    static class Frame extends Canvas {
        final List<float[]> circles = new ArrayList<>();
        final List<float[]> lines = new ArrayList<>();

        Frame(int width, int height) {
            // The bitmap only gives the canvas its width and height. The overrides below record
            // their calls without calling super, so no circles or lines ever reach it.
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            circles.add(new float[] {x, y, radius});
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // The ARGB colour is stored as a float. A comparison such as l[4] == 0xFFFFD700 widens
            // the int literal to float the same way, so equal colours still match.
            lines.add(new float[] {x0, y0, x1, y1, paint.getColor()});
        }
    }
}
