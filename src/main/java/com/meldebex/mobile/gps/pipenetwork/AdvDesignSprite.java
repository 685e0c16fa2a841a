/*
 * Models one device in the network diagram: its bitmap is drawn into a box of 2×width by 2×height
 * centred on (x, y), with terminals spaced evenly across that box. Each terminal can be linked to
 * a terminal on another sprite and drawn as an arrowed line labelled with distance and
 * description. A link is kept as the target sprite, the zero-based target terminal index and a
 * reference to that terminal's coordinate array. Each onDraw refreshes that array through
 * updateEndOfLines, so a moved target is followed. The first entry of calculatedLoss is the input
 * value, and addColorCodes prints the entries under the terminals.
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
import java.util.Locale;

public class AdvDesignSprite {
	Paint linePaint;
	Paint linePaintBg;
	Paint ringPaint;
	Paint textPaint;
	Paint headingPaint;
    Paint circlePaint;
	/**
	 * Label point of the most recent drawLine call, overwritten for every line drawn.
	 */
	float midX = 0;
	float midY = 0;
	/**
	 * Number of terminals, replaced by cols.length in the constructor; every per-terminal list has
	 * this many entries.
	 */
	int size=4;


	public int x = 200;
    public int y = 100;
    public Bitmap bmp;
    private AdvDesignView gameView;
    public int width;
    public int height;

    /**
     * calculatedLoss split on commas; entry 0 is the input value and later entries are
     * per-terminal values.
     */
    String[] calculatedLossArray=null;
    Rect dst;
    Rect src;

	Canvas canvas ;
	/**
	 * Value fed into this device, parsed from the first calculatedLoss entry and reset to 0 when
	 * an upstream connection is deleted.
	 */
	float input=0;
    String calculatedLoss;
    String lossString;
    String description;
    String heading;
    String cableDesString;
    String deviceId;
    String uniqueId;
    int devOutType=0;// 1 = loss values are used as they are, otherwise they are subtracted from the input

    public int code;
    public List<float[]> inputCoordList; // x, y positions of the input terminals, size = number of colors
    public List<float[]> outputCoordList; // from inputCoordList
    public List<AdvDesignSprite> connectionSpriteList; // if null the output of the corresponding input device is not connected to any device
    // This sprite list reffers to the corresponding output device
	List<String> terminalNames; //terminal names
	List<Integer> terminalLineColor;// color of the input connection line
	List<String> terminalLineDes;// description of the input connection line
	List<Float> terminalLineDist;// distance of the input connection line in km
	List<Integer> colors;


    /**
     * For each own terminal, the zero-based terminal index on the connected sprite, or null while
     * unconnected.
     */
    List<Integer> terminals; //terminal numbers to which the connections are made
    /**
     * Holds an input and an output terminal number together with a GameSprite.
     */
    public class SaveConnections{
        int in;
        int out;
        GameSprite gSprite;
        public SaveConnections(int input, int output, GameSprite gSprite1){
            in=input;
            out=output;
            gSprite=gSprite1;
        }
    }

    /**
     * Terminal data is read at indexes 0 to cols.length-1, so tNames, lColors and terminalDist
     * need at least that many entries; lineDes may be shorter, with missing descriptions becoming
     * "". Width and height are one cell of a 2×2 bitmap grid.
     */
    public AdvDesignSprite(AdvDesignView gameView, Bitmap bmp, int[] cols, String[] tNames,  String heading,
                           int x, int y, int code, String description,
                           String lossString, String calculatedLoss, String cableDesString,
                           String deviceId, String uniqueId, float[] terminalDist, String[] lineDes,
                           int[] lColors, int devOutType) {

        this.width = bmp.getWidth() / BMP_COLUMNS;
        this.height = bmp.getHeight() / BMP_ROWS;
        this.gameView = gameView;
        this.bmp = bmp;
        this.x = x;
        this.y = y;
        this.code=code;
        this.description=description;
        this.lossString=lossString;
        this.calculatedLoss=calculatedLoss;
        this.cableDesString=cableDesString;
        this.deviceId=deviceId;
        this.uniqueId=uniqueId;
        this.devOutType=devOutType;
        // calculatedLoss must not be null; "12.5,9.1" gives input 12.5, while an empty first entry
        // leaves input at 0 and non-numeric text makes parseFloat throw.
        calculatedLossArray=calculatedLoss.split(",");
        if(calculatedLossArray.length>0) {
            if (!calculatedLossArray[0].isEmpty())
                input = Float.parseFloat(calculatedLossArray[0]);
        }
        size=cols.length;
        inputCoordList =  new ArrayList<>();
        outputCoordList =  new ArrayList<>();
        connectionSpriteList = new ArrayList<>();
        terminals = new ArrayList<>();
        colors = new ArrayList<>();
        terminalNames = new ArrayList<>();
        terminalLineColor= new ArrayList<>();
        terminalLineDes= new ArrayList<>();
        terminalLineDist= new ArrayList<>();

        this.heading=heading;
        // Every terminal starts unconnected, with null coordinates, null target sprite and null
        // target index.
        for(int i=0; i<size;i++){
            inputCoordList.add(null);
            outputCoordList.add(null);
            connectionSpriteList.add(null);
            terminals.add(null);
            colors.add(cols[i]);
            Log.d("color"," = " + cols[i]);
            // A null name becomes a single space so a label is still drawn.
            if(tNames[i]!=null)
                this.terminalNames.add(tNames[i]);
            else
                this.terminalNames.add(" ");
            terminalLineColor.add(lColors[i]);
            if (lineDes.length>i)
                terminalLineDes.add(lineDes[i]);//terminal line description
            else
                terminalLineDes.add("");
            terminalLineDist.add(terminalDist[i]);
        }


        // Terminal positions depend on width and size, so they are computed only after both are
        // set.
        updateTerminalPoints(x, y);

        // initPaint derives stroke widths from height, so it must run after height is set.
        initPaint();
        initRect();

    }

    public void initPaint(){
        linePaint = new Paint();
        linePaint.setColor(Color.DKGRAY);
        linePaint.setTextSize(AdvancedNetworkDesign.textsizesmall);
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setAlpha(255);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(AdvancedNetworkDesign.textsizesmall);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha(255);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        linePaintBg = new Paint();
        linePaintBg.setColor(Color.WHITE);
        linePaintBg.setAlpha(180);

        ringPaint = new Paint();
        ringPaint.setColor(Color.BLUE);
        // Stroke widths scale with cell height using integer division; height 40 gives a ring
        // stroke of 5 and a circle stroke of 10.
        ringPaint.setStrokeWidth(height/8);
        ringPaint.setAlpha(255);
        ringPaint.setStyle(Paint.Style.STROKE);

        circlePaint = new Paint();
        circlePaint.setColor(Color.BLUE);
        circlePaint.setStrokeWidth(height/4);
        circlePaint.setAlpha(255);
        circlePaint.setStyle(Paint.Style.STROKE);

        headingPaint = new Paint();
        headingPaint.setColor(Color.DKGRAY);
        headingPaint.setAlpha(255);
        headingPaint.setTextAlign(Paint.Align.CENTER);
        headingPaint.setTextSize(AdvancedNetworkDesign.textsizemed);
        headingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
	private void initRect() {
        src = new Rect(0,0, width*BMP_COLUMNS, height *BMP_ROWS);
        dst = new Rect(x-width, y-height, x+width, y+height*BMP_ROWS);
	}

	/**
	 * Draw order is bitmap, rings and arrowed lines for linked terminals, end point refresh,
	 * heading, then terminal labels and dots.
	 */
	public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        // The source rectangle is the whole bitmap, so all four cells are scaled into the
        // destination box.
        src.set(0,0, width*BMP_COLUMNS, height *BMP_ROWS);
        dst.set(x-width, y-height, x+width, y+height);

        canvas.drawBitmap(bmp, src, dst, null);

        int j=0;

        for (float[] en : inputCoordList) {
            if(en != null) {
                // Only terminals that have an end point get a ring and a line.
                if(outputCoordList.get(j) != null){
                    int col = colors.get(j);
                    int lineColor = terminalLineColor.get(j);

                    drawRing(canvas, en[0],en[1],col);
                    drawLine((int) en[0],(int) en[1],(int) outputCoordList.get(j)[0],(int) outputCoordList.get(j)[1],
                        lineColor, canvas, j);

                }
            }
            j++;
        }
        // Runs after the lines are drawn, so a target moved since the last frame appears at its
        // new position from the next frame on.
        updateEndOfLines();
        if(heading!=null)
            drawHeading(canvas, x, y - height / 2f, heading);
        addColorCodes(canvas);
	}

    /**
     * Bounds are strict, so a point exactly on the border is not a hit.
     */
    public boolean isCollition(float x2, float y2) {
        return x2 > x - width && x2 < x + width && y2 > y - height && y2 < y + height;
    }

    /**
     * Terminal arrays are replaced, and sprites linked here pick up the new arrays in their next
     * updateEndOfLines.
     */
    public void updatePosition(float x2, float y2){
        x=(int)x2;
        y=(int)y2;
        updateTerminalPoints(x,y);
    }

    /**
     * Terminal j sits at x - width + (2j+1)·width/size, the centre of one of size equal slices;
     * width 60 and size 3 give x-40, x and x+40.
     */
    public void updateTerminalPoints(int x, int y){
        int i=1;
        for(int j=0; j<size ; j++){
            inputCoordList.set(j, new float[]{x - width + (i * width) / size, y});
            i += 2;
        }

    }

    /**
     * Returns the live list, so changes made through it change this sprite.
     */
    public List<float[]> getUpdatedTerminals(){
        return inputCoordList;
    }

    /**
     * Returns the 1-based number of the slice containing the point, or 0 if none; with width 60
     * and size 4, divWidth is 30, and a point exactly on a slice edge matches nothing.
     */
    public int getSelectedTerminal(float x3, float y3){
        int selected=0;

        int divWidth=width * 2/size;
        int k=0;
        for( int i=0; i<size;i++, k++){
            if (x3 > x - width + k * divWidth && x3 < x - width + (k + 1) * divWidth && y3 > y - height && y3 < y + height) {
                selected = i+1;
                Log.d("Pos",i + "");
            }
            else{
                Log.d("Pos", "x2 > " + (x - width + k * divWidth) + " && x2 < "
                        + (x - width + (k + 1) * divWidth) + " && y2 > " + (y - height) + " && y2 < "
                        + (y + height) + " - y2=" + y3);
            }
        }
        return selected;
    }

    /**
     * line is the zero-based terminal index and selects both the label point and the distance and
     * description shown.
     */
    public void drawLine(int x1,int y1,int x2,int y2, int color, Canvas canvas, int line){
        Path path = new Path();
        path.moveTo(x1,y1);
        path.lineTo(x2,y2);
        // Angle in degrees between the line direction and each arrowhead wing.
        float xRotation = 150;

        // arrow head at the end of the line
        if(x2 - x1 != 0 || y2 - y1 != 0) {
            // The atan2 arguments are (dx, dy), so the angle is measured from the y axis and sin
            // gives the x offset. The two 40 px wings point ±150° from the line direction. When both
            // end points coincide this block is skipped and no arrowhead is drawn.
            double arc = Math.atan2((x2 - x1), (y2 - y1));
            float rang = (float) Math.toDegrees(arc);
            float rangl = (float) Math.toRadians(rang + xRotation);
            float rangr = (float) Math.toRadians(rang - xRotation);
            int sinrng = 40;
            int cosrng = 40;

            path.moveTo(x2, y2);
            path.lineTo((float) (x2 + Math.sin(rangl) * sinrng), (float) (y2 + Math.cos(rangl) * cosrng));
            path.moveTo(x2, y2);
            path.lineTo((float) (x2 + Math.sin(rangr) * sinrng), (float) (y2 + Math.cos(rangr) * cosrng));

        }
        // This local Paint hides the field of the same name; the field is still used for the label
        // text.
        Paint linePaint = new Paint();
        linePaint.setColor(color);

        linePaint.setStrokeWidth(4);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path,linePaint);

      //text
        if(line%2==0){
            // Integer arithmetic: with x1 = 0 and x2 = 70, even lines put the label at 40 and odd
            // lines at 30, so labels alternate between 4/7 and 3/7 of the way along.
            midX = (4*x2 + 3*x1)/7;
            midY = (4*y2 + 3*y1)/7;
        }
        else{
            midX = (3*x2 + 4*x1)/7;
            midY = (3*y2 + 4*y1)/7;
        }
        drawLineText(canvas, midX, midY, terminalLineDist.get(line) + " Km", terminalLineDes.get(line));

    }

    /**
     * A translucent white disc of radius textsizemed backs two text lines, with the description
     * one small text height below the distance.
     */
    private void drawLineText(Canvas canvas, float midX, float midY, String distance, String description) {
        canvas.drawCircle(midX, midY, AdvancedNetworkDesign.textsizemed, linePaintBg );
        canvas.drawText(distance, midX, midY, linePaint);
        canvas.drawText(description, midX, midY + AdvancedNetworkDesign.textsizesmall, linePaint);
    }

    /**
     * Both terminal numbers are 1-based, as getSelectedTerminal returns them, and are stored
     * zero-based; the end point is the target's own array object, not a copy.
     */
    public void setEndOfLines(int currentTerminalNum, int selectedTerminalNum, AdvDesignSprite sprite){
        outputCoordList.set(currentTerminalNum-1, sprite.inputCoordList.get( selectedTerminalNum-1 ) );
        Log.d("outputCoordList",outputCoordList.toString());
        Log.d("inputCoordList",inputCoordList.toString());

        connectionSpriteList.set(currentTerminalNum-1, sprite);
        terminals.set(currentTerminalNum-1, selectedTerminalNum-1);
        Log.d("setEndOfLine", "start " + (currentTerminalNum-1) + " end " + (selectedTerminalNum-1) + "  " + sprite);
    }
    /**
     * Re-reads each linked target's current terminal array, because updateTerminalPoints replaces
     * those arrays whenever the target moves.
     */
    public void updateEndOfLines(){
        if(connectionSpriteList !=null) {
            int i=0;
            for (AdvDesignSprite consprt : connectionSpriteList) {
                if(consprt!=null){
                    if(terminals.get(i)!=null){
                        int termNum = terminals.get(i);
                        outputCoordList.set(i, consprt.inputCoordList.get(termNum));
                    }

                }
                i++;
            }
        }
    }

    /**
     * Input 10, lossString "3.5,,2" and devOutType 0 give "10.00,6.50,10.00,8.00"; with devOutType
     * 1 the result is "10.00,3.50,0.00,2.00".
     */
    public void setCalculatedLossValues(){
        String calculated=String.format(Locale.US,"%.2f", input);
        for(String lossStr:lossString.split(",")){
            if(lossStr.isEmpty()) lossStr="0";
            float loss = Float.parseFloat(lossStr);
            if(devOutType!=1)
                loss = input-loss;
            calculated=calculated + "," + String.format(Locale.US,"%.2f", loss);
        }
        calculatedLoss=calculated;
        Log.d("Calculation","calculatedloss=" + calculatedLoss);
        calculatedLossArray=calculatedLoss.split(",");
    }

    /**
     * A small filled-style dot of radius height/8, drawn over the larger ring of radius height/2
     * used for linked terminals.
     */
    private void drawCircle(Canvas canvas, float x, float y, int lineColor){
        circlePaint.setColor(lineColor);
        canvas.drawCircle(x, y, height/8, circlePaint );
    }
    private void drawRing(Canvas canvas, float x, float y, int lineColor ){
        ringPaint.setColor(lineColor);
        canvas.drawCircle(x, y, height/2, ringPaint );
    }
    private void drawOuterColorRect(Canvas canvas, int lineColor){
        Paint rectPaint = new Paint();
        rectPaint.setColor(lineColor);

        rectPaint.setStrokeWidth(height/6);
        rectPaint.setAlpha(100);
        rectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect( x - width, y - height, x + width, y + height, rectPaint );
    }
    /**
     * Text is placed height/1.2 below the point, and drawHeading places text the same distance
     * above.
     */
    private void drawText(Canvas canvas, float midX, float midY, String text) {
        canvas.drawText(text, midX, midY+height/1.2f, textPaint);

    }
    private void drawHeading(Canvas canvas, float midX, float midY, String text) {
        canvas.drawText(text, midX, midY-height/1.2f, headingPaint);

    }

    /**
     * For each terminal it draws the name, then a value when the array has at least as many
     * entries as there are terminals, then a coloured dot. Values are taken from index j, so the
     * input value at index 0 appears under the first terminal.
     */
    private void addColorCodes(Canvas canvas) {
        if(canvas!=null){
            if(calculatedLoss!=null){
                calculatedLossArray=calculatedLoss.split(",");
            }

            int col=0;
            int j=0;
            for( float[] en:inputCoordList){
                if(en!=null){
                    col = colors.get(j);

                    String termName = terminalNames.get(j);
                    if(termName!=null){
                        drawText(canvas, en[0],en[1],termName);

                    }
                    if(calculatedLossArray.length>=colors.size()) {
                        String txt = calculatedLossArray[j];
                        canvas.drawCircle(en[0], en[1] + height * 1.5f , AdvancedNetworkDesign.textsizesmall / 1.2f, linePaintBg );

                        drawText(canvas, en[0], en[1] + height / 1.2f, txt);
                    }
                    drawCircle(canvas, en[0],en[1],col);

                    j++;
                }
            }
        }
    }

    /**
     * term is zero-based. The line settings return to their defaults and the downstream sprite's
     * input is zeroed before the network-wide recalculation runs.
     */
    public void deleteConnection(int term){
            outputCoordList.set(term, null);
            terminals.set(term, null);
            terminalLineDist.set(term, 0f);
            terminalLineDes.set(term, "");
            terminalLineColor.set(term, Color.rgb(1,34,182));
            if(connectionSpriteList.get(term)!=null) {
                connectionSpriteList.get(term).input = 0;
                connectionSpriteList.set(term, null);
            }

        AdvancedNetworkDesign.calculateSignalStrength();
    }

    private static final int BMP_ROWS = 2;
    private static final int BMP_COLUMNS = 2;
}
