/*
 * Runs the whole board once under Robolectric against a backend served from the stubs directory,
 * then reports what the board ends up showing, both as text and as a PNG. The backend's address is
 * written into the GoldPriceData preferences before the activity is built. The activity then runs
 * for a set time while the paused main looper is advanced in step with real time. The views are
 * read only after that time has passed.
 */
package com.dravitix.tablegoldprice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.ShopBackend;

/**
 * The board's start here, where Robolectric is its host: starts the stand-in backend in stubs/,
 * points the app at it, opens MainActivity on a TV-sized screen, runs the main looper for the given
 * seconds, then prints what the board shows and writes target/board.png. Run by the README's start
 * command (mvn test -Dtest=BoardStart -Dshop=CODE -Dseconds=N -Dport=P), not by its test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardStart {

    @Test
    public void start() throws Exception {
        // With no -Dport, or one that is not a number, 0 is passed. The real port is always read
        // back from the server below, so it never has to be known in advance.
        HttpServer backend = ShopBackend.start(Integer.getInteger("port", 0), Paths.get("stubs"));
        // The finally block stops the backend even when the board, the printing or the screenshot
        // throws.
        try {
            String apiUrl = "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/get_data.php";
            // commit writes synchronously, so both values are stored before the activity is built
            // on the next line. The shop defaults to tiemvang1.
            RuntimeEnvironment.getApplication().getSharedPreferences("GoldPriceData", Context.MODE_PRIVATE).edit()
                    .putString("api_url", apiUrl).putString("shop_code", System.getProperty("shop", "tiemvang1")).commit();

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            long seconds = Long.getLong("seconds", 5);
            // Each step sleeps 100 ms of real time and then advances the main looper by the same
            // 100 ms. Work on other threads, such as the HTTP answers, therefore keeps pace with
            // the board's timers. The default of 5 seconds gives 50 steps.
            for (long i = 0; i < seconds * 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            Activity board = controller.get();
            System.out.println("Backend: " + apiUrl);
            // Each line is printed under its resource entry name, such as "tv_dntn: …". Every id
            // here must be a TextView, or the cast throws.
            for (int id : new int[] {R.id.tv_dntn, R.id.tv_khp, R.id.tv_gvh, R.id.tv_dvt, R.id.time}) {
                System.out.println(board.getResources().getResourceEntryName(id) + ": " + ((TextView) board.findViewById(id)).getText());
            }
            RecyclerView table = board.findViewById(R.id.gold_price_list);
            // Only the rows laid out as children are printed, not every adapter item. Each row
            // comes out as "| a | b | c |".
            for (int i = 0; i < table.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) table.getChildAt(i);
                StringBuilder cells = new StringBuilder("|");
                for (int c = 0; c < row.getChildCount(); c++) cells.append(' ').append(((TextView) row.getChildAt(c)).getText()).append(" |");
                System.out.println(cells);
            }
            // Any visibility other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
            System.out.println("chart: " + (board.findViewById(R.id.tradingview_chart).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

            View screen = board.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target directory must already
            // exist or the stream cannot be opened.
            try (OutputStream out = new FileOutputStream("target/board.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/board.png");
            // Closing the activity stops its repeating tasks before the backend goes away in the
            // finally block.
            controller.pause().stop().destroy();
        } finally {
            backend.stop(0);
        }
    }
}
