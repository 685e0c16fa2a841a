/*
 * Background render loop for a GameView: while running, it locks the surface canvas, draws one
 * frame, posts it, and then sleeps out the rest of the frame period. setRunning is called from
 * another thread to stop the loop.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.graphics.Canvas;
import android.util.Log;

public class GameLoopThread extends Thread
{
    static final long FPS = 15;
    private GameView view;
    /**
     * volatile so a setRunning(false) from another thread is seen by the loop.
     */
    private volatile boolean running = false;
    public GameLoopThread(GameView view)
    {
        this.view = view;
    }

    public void setRunning(boolean run)
    {
        running = run;
    }

    @Override
    public void run()
    {
        // Integer division: 1000 / 15 = 66 ms per frame.
        long ticksPS = 1000 / FPS;
        long startTime;
        long sleepTime;
        while (running)
        {
            Canvas c = null;
            startTime = System.currentTimeMillis();
            synchronized (view.getHolder())
            {
                try
                {
                    c = view.getHolder().lockCanvas();
                    if (c != null)
                    {
                        view.onDraw(c);
                    }
                }
                catch (Exception e)
                {
                    Log.e("JunctionLoopThread", e.toString());
                }
                finally
                {
                    if (c != null)
                    {
                        view.getHolder().unlockCanvasAndPost(c);
                    }
                }
            }
            // Example: a 20 ms draw sleeps 46 ms; an overrun still sleeps 10 ms.
            sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
            try
            {
                if (sleepTime > 0)
                {
                    sleep(sleepTime);
                }
                else
                {
                    sleep(10);
                }
            }
            catch (Exception e)
            {
            }
        }

    }

}
