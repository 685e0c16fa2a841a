/*
 * Draws a button from one of two bitmaps near the top-right corner of a canvas and tests whether a
 * touch point falls on it. Each onDraw records the canvas width and the column offset, and
 * isCollition reads those stored values. A hit test therefore only matches the button after it has
 * been drawn at least once.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ButtonSprites {

    private Bitmap bmp;
    private Bitmap bmp2;
    private int x = 0;
    private int y = 0;
    private int xOffset;
    private int width;
    private int height;
    private int totalWidth = 0;
    private int totalHeight = 0;
    private static final int BMP_ROWS = 2;
    private static final int BMP_COLUMNS = 2;
    private GameView gameView;


    public ButtonSprites(GameView gameView, Bitmap bmp, Bitmap bmp2) {
        //height/width of button image
        this.width = bmp.getWidth() / BMP_COLUMNS;
        this.height = bmp.getHeight() / BMP_ROWS;
        this.gameView = gameView;
        this.bmp = bmp;
        this.bmp2 = bmp2;
    }

    public void onDraw(Canvas canvas, boolean up, int xOffset, int yOffset) {


        final int widthButton = width;
        final int heightButton = height;


        this.xOffset = xOffset;

        this.totalWidth = canvas.getWidth();
        this.totalHeight = canvas.getHeight();

        //location of the button image on canvas
        Rect src = new Rect(0, 0, widthButton + widthButton, heightButton + heightButton);
        // Places the button xOffset button-widths left of the right edge: on a canvas 1080 wide
        // with width 100 and xOffset 1, it spans x 920 to 970, and vertically from yOffset+10 to
        // yOffset+height/1.8.
        Rect dst = new Rect(canvas.getWidth() - widthButton * xOffset - (widthButton / 2 + 10), yOffset + 10, canvas.getWidth() - xOffset * widthButton - 10, yOffset + (int) (heightButton / 1.8));
        if (up) {
            canvas.drawBitmap(bmp2, src, dst, null);
        } else {
            canvas.drawBitmap(bmp, src, dst, null);
        }
    }

    public boolean isCollition(float x2, float y2) {
        // Uses the same horizontal span as onDraw; the vertical test runs from 10 to height/1.8
        // measured from the top of the canvas without yOffset, so it lines up with the drawn area
        // when yOffset is 0.
        return x2 > totalWidth - (width / 2 + 10) - xOffset * width && x2 < totalWidth - 10 - xOffset * width && y2 > 10 && y2 < height / 1.8;
    }

}
