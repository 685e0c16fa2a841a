/*
 * Draws one network element as its bitmap centred on (x, y), with a row of terminals along the
 * horizontal centre line and arrowed lines from those terminals to terminals on other sprites. The
 * constructor fills every per-terminal list with nulls up to the terminal count, so later
 * index-based set calls have a slot. setEndOfLines records a connection and updatePosition moves
 * the sprite and rebuilds its terminal points. onDraw paints the bitmap, outer ring, lines,
 * heading and terminal dots, then refreshes each line's end point from the connected sprite. width
 * and height are half the bitmap's size, so they act as half-extents around the centre.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameSprite {
    private static final int BMP_ROWS = 2;
    private static final int BMP_COLUMNS = 2;
    public int code;
    public int x = 200;
    public int y = 100;
    public int width;
    public int height;
    String description, imageUrl, cableId, lossString, calculatedLoss, cableDesString, uniqueId, combinedUsageStatus, customLoss, isNode = "0", deviceId;
    /**
     * size is the terminal count, taken from the length of details; pipeSize only enlarges the
     * outer ring drawn by drawOuterColorRect.
     */
    int size, outercolor = 0, devOutType = 0, pipeSize =0;
    String heading;
    /**
     * inputCoordList holds each terminal's own point, and outputCoordList holds the point on
     * another sprite that the terminal's line runs to, or null when unconnected; all per-terminal
     * lists share one index.
     */
    public List<float[]> inputCoordList;
    public List<float[]> outputCoordList;
    public List<GameSprite> connectionSpriteList;
    List<Integer> terminals;  //index of the connected terminal on the other sprite
    List<Integer> colors;  //terminal colors
    List<String> terminalNames;
    List<SaveConnections> connectionClass;
    private Bitmap bmp;
    private GameView gameView;
    Canvas c;

    /**
     * termNames must be at least as long as details; each entry of details becomes a terminal
     * colour.
     */
    public GameSprite(GameView gameView, Bitmap bmp, int[] details, String[] termNames, String heading, int x, int y, int code, int outercolor, String description, String cableId, String imageUrl, String lossVal, String calculatedLoss
            , String cableDesString, String deviceId, String uniqueId, String combinedUsageStatus, int devOutType, String customLoss, String isNode) {
        this.width = bmp.getWidth() / BMP_COLUMNS;
        this.height = bmp.getHeight() / BMP_ROWS;
        this.gameView = gameView;
        this.bmp = bmp;
        this.x = x;
        this.y = y;
        this.code = code;
        this.outercolor = outercolor;
        this.description = description;
        this.imageUrl = imageUrl;
        this.cableId = cableId;
        this.lossString = lossVal;
        this.calculatedLoss = calculatedLoss;
        this.cableDesString = cableDesString;
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.combinedUsageStatus = combinedUsageStatus;
        this.devOutType = devOutType;
        this.customLoss = customLoss;
        this.isNode = isNode;

        if (!cableDesString.isEmpty()) {
            try {
                // Example: "100" gives 100 / 5 + 4 = 24, and "400" gives 84, which is cut to 80;
                // text that does not parse leaves pipeSize at 0.
                pipeSize = (int) ((Double.parseDouble(cableDesString) / 5) + 4);
                if(pipeSize > 80)
                    pipeSize = 80;

                Log.d("pipeSize", "= " + pipeSize);
            } catch (Exception e) {
                pipeSize = 0;
                e.printStackTrace();
            }
        }


        size = details.length;

        inputCoordList = new ArrayList<float[]>();
        outputCoordList = new ArrayList<float[]>();
        connectionSpriteList = new ArrayList<GameSprite>();
        terminals = new ArrayList<Integer>();
        colors = new ArrayList<Integer>();
        terminalNames = new ArrayList<String>();

        this.heading = heading;
        for (int i = 0; i < size; i++) {

            inputCoordList.add(null);
            outputCoordList.add(null);
            connectionSpriteList.add(null);
            terminals.add(null);
            colors.add(details[i]);
            Log.d("color", " = " + details[i]);
            // A null name is stored as a single space.
            if (termNames[i] != null)
                terminalNames.add(termNames[i]);
            else terminalNames.add(" ");
        }
        // Terminal points must exist before another sprite connects here, since setEndOfLines
        // reads them.
        updateTerminalPoints(x, y);
    }

    public void onDraw(Canvas canvas) {
        this.c = canvas;
        // The source covers the whole bitmap, rounded down to even sizes, and the destination is
        // centred, so the sprite spans x ± width and y ± height.
        Rect src = new Rect(0, 0, 0 + (width * 2), 0 + (height * 2));
        Rect dst = new Rect(x - width, y - height, x + width, y + height);
        canvas.drawBitmap(bmp, src, dst, null);

        if (code < 500 && outercolor != 0)
            drawOuterColorRect(canvas, outercolor);


        int i = 0;
        for (float[] floats : inputCoordList) {
            // Only connected terminals get a ring and a line; the end point used is the one
            // refreshed by updateEndOfLines at the end of the previous onDraw.
            if (floats != null && outputCoordList.get(i) != null) {
                int color = colors.get(i);
                String txt = terminalNames.get(i);
                drawRing(canvas, floats[0], floats[1], color);
                drawLine((int) floats[0], (int) floats[1], (int) outputCoordList.get(i)[0], (int) outputCoordList.get(i)[1], color, canvas);
            }
            i++;
        }

        // updateTerminalPoints replaces the point arrays, so a stored end point goes stale when
        // the connected sprite moves; this re-reads it through the saved terminal index.
        updateEndOfLines();
        // The heading starts at y - height / 2 and drawHeading lifts it by another height / 1.2,
        // so with height 40 the baseline sits about 53 pixels above the centre.
        if (heading != null)
            drawHeading(canvas, x, y - (height / (float) 2.0), heading);

        // Drawn last so terminal dots and names sit over the connection lines.
        addColorCodes(canvas);

    }

    public boolean isCollition(float x2, float y2) {
        // The comparisons are strict, so a point exactly on the edge is a miss.
        return x2 > x - width && x2 < x + width && y2 > y - height && y2 < y + height;
    }

    public void updatePosition(float x, float y) {
        this.x = (int) x;
        this.y = (int) y;
        updateTerminalPoints((int) x, (int) y);
    }

    /**
     * Terminal i sits at the centre of the i-th of size equal strips: x2 - width + width * (2i +
     * 1) / size. Example: width 60 and size 3 give x2 - 40, x2 and x2 + 40.
     */
    public void updateTerminalPoints(int x2, int y2) {
        int startx = x2 - width; //left most point

        int i = 0, j = 1;
        while (i < size) {
            inputCoordList.set(i, new float[]{startx + (width * j) / size, y2});
            i++;
            j += 2;
        }
    }

    public List<float[]> getUpdatedTerminals() {
        return inputCoordList;
    }

    /**
     * Returns the 1-based terminal whose strip holds the point, or 0 if none does; size must be
     * above 0 because it divides. Example: width 60 and size 3 give strips 40 wide, so x2 = x - 10
     * returns 2. The strip width is rounded down, so a thin band at the right edge can match no
     * strip.
     */
    public int getSelectedTerminal(float x2, float y2) {
        int segment = width * 2 / size;

        int i, co = 0, selected = 0;
        for (i = 0; i < size; i++) {

            int startPoint = co * segment;
            if ((x2 > (x - width + startPoint) && x2 < (x - width + ((i + 1) * segment)) && y2 > (y - height) && y2 < (y + height))) {
                selected = i + 1;
                Log.d("Pos", i + "");
            } else {
                Log.d("Pos", "x2 > " + (x - width + startPoint) + " && x2 < " + (x - width + ((i + 1) * segment)) + " && y2 > " + (y - height) + " && y2 < " + (y + height) + " - y2=" + y2);
            }
            co++;
        }
        return selected;
    }

    /**
     * The arrow head is two 40-pixel strokes at ±150° from the line direction, pointing back
     * toward the start. atan2 takes dx first, so the angle is measured from the y axis, and sin
     * and cos are swapped accordingly. No head is added when both ends are the same point.
     */
    public void drawLine(int x1, int y1, int x2, int y2, int color, Canvas c) {
        // line with an arrow head at its end
        Path path = new Path();
        path.moveTo(x1, y1);
        float arrowAngle1, arrowAngle2, arrowX1, arrowX2, arrowY1, arrowY2, arrowVal = 150.0f, arrowLen = 40;
        path.lineTo(x2, y2);

        double opp = x2 - x1;
        double adj = y2 - y1;
        if (opp != 0.0 || adj != 0.0) {
            // Example: a line straight down has dx 0, so val is 0 and the head points land at x2 ±
            // 20, y2 - 34.6, above the end and back toward the start.
            float val = (float) Math.toDegrees(Math.atan2(opp, adj));
            arrowAngle1 = (float) Math.toRadians(val + arrowVal);
            arrowAngle2 = (float) Math.toRadians(val - arrowVal);

            arrowX1 = (float) (x2 + arrowLen * Math.sin(arrowAngle1));
            arrowY1 = (float) (y2 + arrowLen * Math.cos(arrowAngle1));

            arrowX2 = (float) (x2 + arrowLen * Math.sin(arrowAngle2));
            arrowY2 = (float) (y2 + arrowLen * Math.cos(arrowAngle2));

            path.moveTo(x2, y2);
            path.lineTo(arrowX1, arrowY1);

            path.moveTo(x2, y2);
            path.lineTo(arrowX2, arrowY2);
        }

        Paint lp = new Paint();
        lp.setColor(color);
        lp.setStrokeWidth(4);
        lp.setStyle(Paint.Style.STROKE);

        c.drawPath(path, lp);
    }

    /**
     * startTerm and sourceTerm are 1-based; the other sprite and its 0-based terminal are saved so
     * updateEndOfLines can follow that terminal after it moves.
     */
    public void setEndOfLines(int startTerm, int sourceTerm, GameSprite gameSprite) {

        outputCoordList.set((startTerm - 1), gameSprite.inputCoordList.get(sourceTerm - 1));
        Log.d("outputCoordList", outputCoordList.toString());
        Log.d("inputCoordList", inputCoordList.toString());
        connectionSpriteList.set((startTerm - 1), gameSprite);
        terminals.set((startTerm - 1), (sourceTerm - 1));
        Log.d("setEndOfLine", "start " + (startTerm - 1) + " end " + (sourceTerm - 1) + "  " + gameSprite);
    }

    public void updateEndOfLines() {
        if (connectionSpriteList != null) {
            int j = 0;
            for (GameSprite gameSprite : connectionSpriteList) {
                // A terminal cleared by deleteConnection has a null index, so it is skipped even
                // though its sprite entry remains.
                if (gameSprite != null && terminals.get(j) != null) {
                    int connectionterm = terminals.get(j);  //terminal on the connected sprite
                    outputCoordList.set(j, gameSprite.inputCoordList.get(connectionterm));
                }
                j++;
            }
        }
    }

    private void drawCircle(Canvas c, float x2, float y2, int color) {
        Paint lp = new Paint();
        lp.setColor(color);
        // Both sizes use integer division; with height 40 the dot has radius 5 and stroke 10.
        lp.setStrokeWidth(height / 4);
        lp.setAlpha(255);
        lp.setStyle(Paint.Style.FILL_AND_STROKE);
        c.drawCircle(x2, y2, height / 8, lp);

    }

    private void drawRing(Canvas c, float x2, float y2, int color) {
        Paint lp = new Paint();
        lp.setColor(color);
        lp.setStrokeWidth(height / 8);
        lp.setAlpha(255);
        lp.setStyle(Paint.Style.STROKE);
        // With height 40 the ring has radius 16 and stroke 5, around the terminal dot.
        c.drawCircle(x2, y2, height / (float) 2.5, lp);

    }

    private void drawStatusCircle(Canvas c, float x2, float y2, int color) {
        Paint lp = new Paint();
        lp.setColor(color);
        lp.setStrokeWidth(height / 8);
        lp.setAlpha(150);
        lp.setStyle(Paint.Style.STROKE);
        c.drawCircle(x2, y2, height / (float) 1.5, lp);

    }

    private void drawOuterColorRect(Canvas c, int color) {
        Paint lp = new Paint();
        lp.setColor(color);
        // Example: height 40 and pipeSize 24 give a radius of 25 + 24 = 49 and a stroke about 8
        // wide.
        float radius = height / (float) 1.6 + pipeSize;
        lp.setStrokeWidth(radius / 6);
        lp.setAlpha(100);
        lp.setStyle(Paint.Style.STROKE);
        c.drawCircle(x, y, radius, lp);

    }

    private void drawText(Canvas c, float x2, float y2, String color) {
        Paint lp = new Paint();
        lp.setColor(Color.DKGRAY);
        lp.setTextSize(DrawingActivity.textsizesmall);
        lp.setTextAlign(Paint.Align.CENTER);
        lp.setAlpha(255);
        lp.setStyle(Paint.Style.FILL_AND_STROKE);
        c.drawText(color, x2, y2 + (height / (float) 1.2), lp);

    }

    private void drawHeading(Canvas c, float x2, float y2, String color) {
        Paint lp = new Paint();
        lp.setColor(Color.DKGRAY);
        lp.setAlpha(255);
        lp.setTextAlign(Paint.Align.CENTER);
        lp.setTextSize(DrawingActivity.textsizemed);
        lp.setStyle(Paint.Style.FILL_AND_STROKE);
        c.drawText(color, x2, y2 - (height / (float) 1.2), lp);

    }

    private void addColorCodes(Canvas c) {
        if (c == null)
            return;

        int i = 0;
        for (float[] floats : inputCoordList) {
            // After the constructor, inputCoordList has no null entries, so i stays in step with
            // colors and terminalNames.
            if (floats != null) {
                int color = colors.get(i);
                String txt = terminalNames.get(i);
                if (txt != null)
                    drawText(c, floats[0], floats[1], txt);

                drawCircle(c, floats[0], floats[1], color);
                i++;
            }
        }
    }

    private void addCableUsageStatusIndication(Canvas c, float x2, float y2, int position) {
        if (!cableId.isEmpty() && !combinedUsageStatus.isEmpty()) {
            int color = -1;
            if (combinedUsageStatus.charAt(position) == 'I')
                color = DrawingActivity.internetStatusColor;
            else if (combinedUsageStatus.charAt(position) == 'D')
                color = DrawingActivity.digitalStatusColor;
            drawStatusCircle(c, x2, y2, color);
        }
    }

    /**
     * Takes a 0-based index, unlike setEndOfLines; clearing the terminal index is what stops
     * updateEndOfLines from restoring the end point.
     */
    public void deleteConnection(int i) {
        outputCoordList.set(i, null);
        terminals.set(i, null);
    }

    public class SaveConnections {
        int in, out;
        GameSprite gSprite;

        public SaveConnections(int in, int out, GameSprite g) {
            this.in = in;
            this.out = out;
            this.gSprite = g;
        }
    }

}
