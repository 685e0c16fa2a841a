/*
 * Keeps finger strokes on an offscreen ARGB bitmap that onDraw paints first, with the stroke in
 * progress drawn over it. A stroke builds up in drawPath from ACTION_DOWN to ACTION_UP, is then
 * drawn onto the bitmap's canvas and reset. In erase mode drawPaint uses CLEAR, so each move
 * clears bitmap pixels at once and the live path is not painted on the view. setColor,
 * setupDrawing and setErase all change the one shared drawPaint, so whichever was called last
 * decides how the next stroke draws.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger drawing surface of FolderDrawingActivity2. Strokes are kept on a transparent bitmap that
 * is drawn over the view background, so a downloaded drawing set as background stays visible and
 * erasing clears back to it.
 */
public class DrawingView extends View {

    private Path drawPath = new Path();
    private Paint drawPaint = new Paint(), canvasPaint = new Paint(Paint.DITHER_FLAG);
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;
    private float brushSize, lastBrushSize;
    private boolean erase = false;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 5 dp in pixels for this display's density; at density 2.0 this gives 10 px.
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        lastBrushSize = brushSize;
        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        setupDrawing();
    }

    /** Back to drawing with the current colour and brush. */
    public void setupDrawing() {
        setErase(false);
        drawPaint.setStrokeWidth(brushSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws for a zero width or height, so a view that has not been laid
        // out keeps no bitmap, and the null checks elsewhere cover it.
        if (w > 0 && h > 0) {
            // A new empty bitmap is made on every size change, so strokes drawn before a resize
            // are dropped.
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(canvasBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasBitmap != null)
            canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        // Only ink strokes are previewed from the path; erase strokes already reach the bitmap on
        // each move, and drawing a CLEAR path on the view's canvas is skipped.
        if (!erase)
            canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                // While erasing, the whole path so far is drawn again on each move, so pixels
                // clear under the finger at once; repeated clearing of the same pixels changes
                // nothing.
                if (erase && drawCanvas != null)
                    drawCanvas.drawPath(drawPath, drawPaint);
                break;
            case MotionEvent.ACTION_UP:
                drawPath.lineTo(touchX, touchY);
                if (drawCanvas != null)
                    drawCanvas.drawPath(drawPath, drawPaint);
                // Reset after the commit so the next ACTION_DOWN starts a fresh path instead of
                // joining it to this stroke.
                drawPath.reset();
                break;
            default:
                // Other actions, such as cancel, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /** Colour as "#RRGGBB"; painting with it also ends erasing. */
    public void setColor(String newColor) {
        invalidate();
        setErase(false);
        drawPaint.setColor(Color.parseColor(newColor));
    }

    public void setBrushSize(float newSize) {
        brushSize = newSize;
        lastBrushSize = newSize;
        drawPaint.setStrokeWidth(brushSize);
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    /** Erasing clears strokes to transparent. */
    public void setErase(boolean isErase) {
        erase = isErase;
        // A null xfermode returns the paint to normal drawing over existing pixels.
        drawPaint.setXfermode(erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    /** Clears all strokes. */
    public void startNew() {
        if (drawCanvas != null)
            drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        invalidate();
    }
}
