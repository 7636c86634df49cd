/*
 * Tests FireworksView by drawing it onto a Frame and counting the recorded circles by radius. Each
 * draw call moves the animation on by one frame, which is what burstY relies on, while particle
 * lifetime follows real time, which is why the tests sleep. The tests check the launch of one
 * firework from each bottom corner, the burst height, the relaunch on FIREWORK_INTERVAL_MS and the
 * end once the board is destroyed.
 */
package com.dravitix.tablegoldprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FireworksViewTest extends ActivityHarness {

    static Frame draw(FireworksView view) {
        // A view that has not been laid out has a size of 0, and a bitmap needs at least 1×1.
        Frame frame = new Frame(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        view.draw(frame);
        return frame;
    }

    /** Circles of radius 4 are rising fireworks, those of radius 2 are particles. */
    static long count(Frame frame, float radius) {
        // An exact float compare is enough here because the radii are the exact values 4 and 2.
        return frame.circles.stream().filter(c -> c[2] == radius).count();
    }

    static FireworksView laidOut(int height) {
        FireworksView view = new FireworksView(RuntimeEnvironment.getApplication());
        // With a width of 100, the corner launches sit at x = 0 and x = 100.
        view.layout(0, 0, 100, height);
        return view;
    }

    /** Draws frames until the burst and gives the height at which the particles start. */
    static float burstY(FireworksView view) {
        for (int i = 0; i < 100; i++) {
            Frame frame = draw(view);
            // This returns the y of the first circle in the first frame that contains any
            // particles.
            if (count(frame, 2) > 0) return frame.circles.get(0)[1];
        }
        fail("no burst");
        return 0;
    }

    @Test
    public void fireworksRiseFromTheBottomCornersBurstAndComeAgainEvery30sUntilTheBoardCloses() {
        ActivityController<MainActivity> controller = open();
        MainActivity board = controller.get();
        FireworksView view = board.getWindow().getDecorView().findViewWithTag("fireworks");
        // This runs the fireworks start that the board has queued on the main looper.
        idleFor(100);
        Frame frame = draw(view);
        assertEquals(2, count(frame, 4));
        assertEquals(0, frame.circles.get(0)[0], 0);
        assertEquals(view.getWidth(), frame.circles.get(1)[0], 0);
        // The left firework starts at x 0 and the right one at the view's width, both below the
        // middle of the view.
        assertTrue(frame.circles.get(0)[1] < view.getHeight() && frame.circles.get(0)[1] > view.getHeight() / 2f);

        burstY(view);
        frame = draw(view);
        assertEquals(100, count(frame, 2));
        assertEquals(0, count(frame, 4));

        // Advancing the looper by one interval launches the next pair.
        idleFor(FireworksView.FIREWORK_INTERVAL_MS);
        assertEquals(2, count(draw(view), 4));

        // After destroy, a burst already under way still finishes when drawn, but the interval no
        // longer relaunches: 1000 ms later, with another interval run, nothing is drawn.
        controller.pause().stop().destroy();
        burstY(view);
        sleep(1000);
        draw(view);
        idleFor(FireworksView.FIREWORK_INTERVAL_MS);
        assertEquals(0, draw(view).circles.size());
    }

    @Test
    public void aStartBeforeLayoutWaitsForASizeAndTheStartedPairAsksForARedraw() {
        FireworksView view = new FireworksView(RuntimeEnvironment.getApplication());
        view.startFireworks();
        view.layout(0, 0, 100, 200);
        // Laying the view out after a start does not draw anything at once and does not mark it
        // dirty. The pair appears only after the looper runs.
        assertEquals(0, draw(view).circles.size());
        assertFalse(view.isDirty());

        idleFor(100);
        assertTrue(view.isDirty());
        assertEquals(2, count(draw(view), 4));
    }

    @Test
    public void burstsAtTheApexOrAboveHalfTheLaunchHeightWhicheverIsFirst() {
        // Rising 20, 19.2, 18.4 … px a frame, a firework stops 260 px up: in a tall view it bursts
        // there, in a 200 px view it passes half the height (100) on its 6th frame, at 92.
        FireworksView tall = laidOut(2000);
        tall.startFireworks();
        // The 260 px is the sum of the speeds until they reach 0: 0.8 × (25 + 24 + … + 1) = 0.8 ×
        // 325. The tolerance is 1 px.
        assertEquals(2000 - 260, burstY(tall), 1);
        FireworksView low = laidOut(200);
        low.startFireworks();
        // The expected value is 200 − (20 + 19.2 + 18.4 + 17.6 + 16.8 + 16) = 92.
        assertEquals(92, burstY(low), 1);
    }

    @Test
    public void particlesAreGoneAfter1000msAndTheDrawLoopThenStops() {
        FireworksView view = laidOut(200);
        view.startFireworks();
        burstY(view);
        assertEquals(100, count(draw(view), 2));
        // The view stays dirty while particles live, which keeps the draw loop asking for frames.
        assertTrue(view.isDirty());

        // A real sleep is used because particles expire after 1000 ms of wall time, not looper
        // time.
        sleep(1000);
        assertEquals(0, draw(view).circles.size());
        assertFalse(view.isDirty());
    }
}
