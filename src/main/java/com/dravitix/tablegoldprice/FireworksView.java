/*
 * Draws a repeating pair of simple fireworks on a custom view. Each round launches one rocket from
 * the bottom-left corner and one from the bottom-right; each rocket rises straight up, bursts into
 * fading particles and is dropped once all its particles expire. startFireworks waits until the
 * view has a size, then reschedules itself through the shared handler. onDraw advances and paints
 * every active firework on each frame and calls invalidate while any remain, so motion speed
 * follows the frame rate, not elapsed time. Firework and Particle are inner classes that share the
 * outer view's Paint, Random and display density.
 */
package com.dravitix.tablegoldprice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class FireworksView extends View {

    private static final int PARTICLE_COUNT = 50;
    private static final float PARTICLE_SIZE = 8f;
    /**
     * Velocities and gravity are in dp per frame and are multiplied by density where they are
     * used, so motion looks alike on screens of different density.
     */
    private static final float GRAVITY = 0.8f;
    private static final float INITIAL_VELOCITY_Y = -20f;
    /**
     * Particle lifetime is counted from the firework's launch time, not from the burst, and this
     * value also sets how fast particles fade.
     */
    private static final int EXPLOSION_DURATION_MS = 1000;
    public static final int FIREWORK_INTERVAL_MS = 30000;

    private float density;

    private final List<Firework> activeFireworks = new ArrayList<>();
    private final Random random = new Random();
    private final Paint paint = new Paint();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view; onDetachedFromWindow clears everything queued on it, including pending
     * layout retries.
     */
    private final Handler handler = new Handler();

    public FireworksView(Context context) {
        super(context);
        init();
    }

    public FireworksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FireworksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
    }

    public void startFireworks() {
        // Width and height are 0 before the first layout pass, so polling every 100 ms keeps the
        // right rocket from starting at x 0 and both rockets from starting at height 0.
        if (getWidth() == 0 || getHeight() == 0) {
            Log.d("FireworksView", "View not yet laid out. Retrying in 100ms.");
            handler.postDelayed(this::startFireworks, 100);
            return;
        }

        Log.d("FireworksView", "startFireworks() called. Width: " + getWidth() + ", Height: " + getHeight());
        // Clear existing fireworks before launching a new pair
        activeFireworks.clear();

        launchFirework(0, getHeight());
        launchFirework(getWidth(), getHeight());
        // This first invalidate starts the onDraw loop, which keeps requesting frames on its own
        // while fireworks remain.
        invalidate();

        // The method reschedules itself, so one call keeps a new pair coming every 30 s until the
        // view is detached. Each round first drops anything still in flight.
        handler.postDelayed(this::startFireworks, FIREWORK_INTERVAL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null removes every queued callback and message, so neither the 100 ms retry nor
        // the 30 s round can call back into a detached view.
        handler.removeCallbacksAndMessages(null);
    }

    private void launchFirework(float startX, float startY) {
        Log.d("FireworksView", "launchFirework() called from X: " + startX + ", Y: " + startY);
        Firework firework = new Firework(startX, startY);
        activeFireworks.add(firework);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("FireworksView", "onDraw() called. Active fireworks: " + activeFireworks.size());

        // One timestamp per frame is passed down, so every particle in this frame is checked for
        // removal against the same time.
        long currentTime = System.currentTimeMillis();
        Iterator<Firework> iterator = activeFireworks.iterator();
        while (iterator.hasNext()) {
            Firework firework = iterator.next();
            firework.update(currentTime);
            firework.draw(canvas);
            if (firework.isFinished()) {
                // Removal goes through the iterator, because removing from the list directly while
                // iterating would throw ConcurrentModificationException.
                iterator.remove();
            }
        }

        // Once the list is empty, drawing stops requesting frames until the next startFireworks
        // round.
        if (!activeFireworks.isEmpty()) {
            invalidate();
        }
    }

    private class Firework {
        private final List<Particle> particles = new ArrayList<>();
        private float launchX, launchY;
        private float currentX, currentY;
        private float velocityY;
        private final long startTime;
        private boolean exploded = false;
        private int color;

        public Firework(float startX, float startY) {
            this.launchX = startX;
            this.launchY = startY;
            this.currentX = startX;
            this.currentY = startY;
            this.velocityY = INITIAL_VELOCITY_Y * density;
            this.startTime = System.currentTimeMillis();
            this.color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
            Log.d("Firework", "Firework created at X: " + startX + ", Y: " + startY);
        }

        public void update(long currentTime) {
            if (!exploded) {
                currentY += velocityY;
                velocityY += GRAVITY * density;
                // The rocket bursts at its apex, when velocity turns positive, or once it climbs
                // above half its launch height, whichever comes first. Example with launch height
                // 800 and density 2: after n updates it has risen 2 × (20n − 0.4n(n−1)) px, which
                // first passes 400 at n = 14 (414.4 px). That is before the apex at n = 26, so it
                // bursts at Y 385.6.
                if (velocityY > 0 || currentY < launchY / 2) {
                    explode();
                    Log.d("Firework", "Firework exploded at X: " + currentX + ", Y: " + currentY);
                }
            } else {
                Iterator<Particle> particleIterator = particles.iterator();
                while (particleIterator.hasNext()) {
                    Particle p = particleIterator.next();
                    p.update();
                    if (p.isFinished(currentTime)) {
                        particleIterator.remove();
                    }
                }
            }
            Log.d("Firework", "Firework updated. CurrentY: " + currentY + ", Exploded: " + exploded + ", Particles: " + particles.size());
        }

        private void explode() {
            exploded = true;
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                // Every particle starts at the burst point with the firework's startTime, so
                // fading and removal are timed from launch.
                particles.add(new Particle(currentX, currentY, color, startTime));
            }
        }

        public void draw(Canvas canvas) {
            if (!exploded) {
                paint.setColor(color);
                // currentX never changes, so rockets rise straight up along the left and right
                // edges of the view.
                canvas.drawCircle(currentX, currentY, 4 * density, paint);
            } else {
                for (Particle p : particles) {
                    p.draw(canvas);
                }
            }
        }

        public boolean isFinished() {
            // A rocket that has not burst is never finished, so it stays in the list at least
            // until it bursts.
            return exploded && particles.isEmpty();
        }
    }

    private class Particle {
        private float x, y;
        private float velocityX, velocityY;
        private float alpha;
        private int color;
        private final long creationTime;

        public Particle(float startX, float startY, int baseColor, long creationTime) {
            this.x = startX;
            this.y = startY;
            this.color = baseColor;
            this.creationTime = creationTime;
            this.alpha = 255;

            float angle = random.nextFloat() * (float) Math.PI * 2;
            // Speed is 5 to 15 dp per frame in a uniformly random direction, which gives a roughly
            // circular burst that gravity then pulls downward.
            float speed = (random.nextFloat() * 10 + 5) * density;
            velocityX = (float) (Math.cos(angle) * speed);
            velocityY = (float) (Math.sin(angle) * speed);
            Log.d("Particle", "Particle created at X: " + startX + ", Y: " + startY + ", Speed: " + speed);
        }

        public void update() {
            x += velocityX;
            y += velocityY;
            velocityY += GRAVITY * density;

            long elapsed = System.currentTimeMillis() - creationTime;
            if (elapsed > EXPLOSION_DURATION_MS) {
                alpha = 0;
            } else {
                // 255 × elapsed is a long divided by an int, so the fade drops in whole steps; for
                // example, 500 ms gives 255 − 127 = 128.
                alpha = 255 - (255 * elapsed / EXPLOSION_DURATION_MS);
            }
            Log.d("Particle", "Particle updated. X: " + x + ", Y: " + y + ", Alpha: " + alpha);
        }

        public void draw(Canvas canvas) {
            // setColor resets the shared paint's alpha to the color's own alpha, so alpha must be
            // set after it; the rocket's draw relies on this same reset to paint fully opaque.
            paint.setColor(color);
            paint.setAlpha((int) alpha);
            canvas.drawCircle(x, y, 2 * density, paint);
        }

        public boolean isFinished(long currentTime) {
            // Once more than 1000 ms have passed since creation the particle is dropped, and
            // update has already set its alpha to 0 by then.
            return currentTime - creationTime > EXPLOSION_DURATION_MS;
        }
    }
}
