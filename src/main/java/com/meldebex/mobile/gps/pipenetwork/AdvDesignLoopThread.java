/*
 * Drives redrawing of an AdvDesignView on its own thread at a target of about 15 frames per
 * second. Each pass locks the view's surface canvas, lets the view draw and posts the frame, then
 * sleeps for whatever is left of the frame time. The loop runs while the running flag is set, so
 * setRunning(true) must be called before start(), and setRunning(false) stops it after the current
 * pass.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.graphics.Canvas;
import android.util.Log;

public class AdvDesignLoopThread extends Thread {
    static final long FPS = 15;

    private AdvDesignView view;

    private boolean running = false;

    public AdvDesignLoopThread(AdvDesignView view) {
        this.view = view;
    }

    public void setRunning(boolean run) {
        running = run;
    }

    @Override
    public void run() {
        // Integer division gives 66 ms per frame at 15 fps.
        long ticksPS = 1000 / FPS;
        long startTime;
        long sleepTime;
        while (running) {
            Canvas c = null;
            startTime = System.currentTimeMillis();
            // Synchronizing on the holder keeps other code that locks on the same holder from
            // interleaving with a frame.
            synchronized (view.getHolder()) {
                try {
                    c = view.getHolder().lockCanvas();
                    if (c != null) {
                        view.onDraw(c);
                    }
                } catch (Exception e) {
                    Log.e("AdvDesignLoopThread", e.toString());
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        view.getHolder().unlockCanvasAndPost(c);
                    }
                }
            }
            // If drawing took 20 ms, the thread sleeps 46 ms. If a frame overruns 66 ms, it still
            // sleeps 10 ms before the next pass.
            sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
            try {
                if (sleepTime>0) {
                    sleep(sleepTime);
                } else {
                    sleep(10);
                }
            } catch (Exception e) {
                Log.e("AdvDesignLoopThread", e.toString());
            }
        }
    }
}
