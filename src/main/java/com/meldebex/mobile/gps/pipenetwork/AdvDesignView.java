/*
 * Shows a pannable, zoomable network diagram of device sprites on a SurfaceView and turns touches
 * into edits of that diagram. A loop thread is started and stopped with the surface. onDraw
 * translates the canvas by the pan offset, scales it, then draws every sprite, the selection
 * highlights and an origin marker. Touches are mapped back into drawing coordinates: in edit mode
 * a touch drags the topmost sprite under the finger, while in connection mode two long presses
 * pick a terminal on one sprite and then a terminal on another to join them. The selection lives
 * in static fields, so the static methods called from other screens (delete, detail screens, edit
 * and lock toggles, line and device edits) act on it, and several clear it afterwards.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/** Performs drawing */
public class AdvDesignView extends SurfaceView {
    /*
    * Performs the drawing operations here. All heavy logic must be performed in
    * {@link AdvDesignSprite}
    */
    private AdvDesignLoopThread gameLoopThread;
    private SurfaceHolder holder;
    /**
     * Every sprite in draw order; the last element is drawn on top and is hit-tested first when
     * dragging. It is static, so all views and the static helpers share one list, which init
     * replaces with a new empty one.
     */
    public static List<AdvDesignSprite> sprites;
    private ScaleGestureDetector detector;
    /**
     * Zoom applied after the pan; ScaleListener keeps it between MIN_ZOOM and MAX_ZOOM.
     */
    private static float scaleFactor = 0.8f;
    private float x, xCenter = 0;
    private float y, yCenter = 0;
    private float w, h = 0;
    static Context mContext;
    /**
     * Pan offset in screen pixels, applied before scaling, so a drawing point p appears on screen
     * at pan + p * scaleFactor.
     */
    private static float panx = 10, pany = 55;
    /**
     * First-pointer position from the previous multi-touch event; zero means there is no previous
     * sample, so panListener only records it.
     */
    private static float prevX, prevY;
    /**
     * isEditMode chooses dragging sprites (true) or joining terminals (false); isLocked blocks
     * both kinds of touch edit.
     */
    public static boolean isEditMode = true, isLocked = true;
    private static float MAX_ZOOM = 1f,MIN_ZOOM = 0.25f;
    /**
     * Flags that decide whether drawCircle and drawSelectionRect paint anything.
     */
    static boolean selectionCircleVisibility, selectionRectVisibility;
    /**
     * Set by the long-click listener and consumed by the next touch event handled while unlocked;
     * ACTION_UP also clears it.
     */
    boolean longClicked =false;
    long clicktime= System.currentTimeMillis();
    Bitmap btn,btn1,btn2;
    /**
     * 1-based terminal index on selectedSprite, 0 when no terminal is selected; list lookups use
     * pos - 1.
     */
    static int pos;
    /**
     * 1-based terminal on connection_sprite, found by the second long press.
     */
    int pos_con=0;
    /**
     * Sprite owning the current selection: the dragged sprite in edit mode, or the sprite that pos
     * refers to in connection mode.
     */
    static AdvDesignSprite selectedSprite;
    static AdvDesignSprite connection_sprite;
    boolean isMultiTouch = false;
    int[] color_code = {Color.CYAN,Color.BLUE,Color.GREEN,Color.RED};
    String[] sampleNames = {"","","",""};


    /**
     * Every constructor stores its context in the static mContext, which the static methods use
     * for toasts, dialogs and activity starts, so it belongs to the most recently created view.
     */
    public AdvDesignView(Context context) {
        super(context);
        mContext=context;
        init();
    }

    public AdvDesignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        init();
    }

    public AdvDesignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;
        init();
    }

    /**
     * Resets all shared static state, so constructing a view discards any earlier sprites,
     * selection, zoom and pan.
     */
    private void init() {
        detector = new ScaleGestureDetector(getContext(), new ScaleListener());
        scaleFactor = 0.8f;
        panx = 10;
        pany = 55;
        selectionRectVisibility = false;
        sprites = new ArrayList<AdvDesignSprite>();

        isEditMode = true;
        isLocked = true;

        gameLoopThread = new AdvDesignLoopThread(this);
        holder = getHolder();
        // The loop thread runs only while the surface exists: creation starts it, and destruction
        // stops and joins it.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {}

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                AdvDesignView.this.resume();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                AdvDesignView.this.destroy();
            }
        });

        // The view's default press handling, reached through super.onTouchEvent, fires this after
        // a held press. Returning false while two or more pointers are down keeps a pinch from
        // becoming a selection.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.v("debug", "LONG CLICK!");
                if(isMultiTouch)
                    return false;
                longClicked = true;
                return true;
            }
        });

        panx = (panx - getWidth() / 2) / scaleFactor; // Center the object horizontally
        pany = (pany - getHeight() / 2) / scaleFactor; // Center the object vertically
    }
    /**
     * Decodes the drawable into a bitmap and appends a new sprite built from these values to the
     * end of the shared list, so it is drawn above all earlier sprites.
     */
    public void addSprites(int drawable, int[] colors, String[] labels, String heading, int parsedWidth, int parsedHeight, int input1, String com_port, String device_desc, String lossString, String units, String compassfactor, String pos, float[] coordinateList, String[] terminalNames, int[] terminalId,int terminalCount) {
        sprites.add(createSprite(drawable, colors, labels, heading, parsedWidth, parsedHeight, input1, com_port, device_desc, lossString, units, compassfactor, pos, coordinateList, terminalNames, terminalId, terminalCount));
    }

    private AdvDesignSprite createSprite(int resouce, int[] color_code, String[] sampleNames, String heading, int parsedWidth, int parsedHeight, int input1, String com_port, String device_desc, String lossString, String units, String compassfactor, String pos, float[] coordinateList, String[] terminalNames, int[] terminalId, int terminalCount) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resouce);
        return new AdvDesignSprite(this, bmp, color_code, sampleNames, heading, parsedWidth, parsedHeight, input1, com_port, device_desc, lossString,units, compassfactor, pos, coordinateList, terminalNames,terminalId,terminalCount);
    }

    /**
     * Clears the running flag, then blocks until the loop thread has finished, retrying the join
     * whenever it is interrupted, so no frame is drawn onto a surface that is going away.
     */
    public void destroy() {
                boolean retry = true;
                gameLoopThread.setRunning(false);
                while (retry) {
                    try {
                        gameLoopThread.join();
                        retry = false;
                    } catch (InterruptedException e) {
                    }
                }
    }

    /**
     * A Thread that has terminated cannot be started again, so a fresh loop thread is made in that
     * case. Starting one that is already running throws IllegalThreadStateException, which is only
     * logged.
     */
    public void resume() {
        try {
            if(gameLoopThread.getState()==Thread.State.TERMINATED)
            {
                gameLoopThread = new AdvDesignLoopThread(this);
            }
            gameLoopThread.setRunning(true);
            gameLoopThread.start();
        } catch (IllegalThreadStateException e) {
            Log.e("AdvDesignView",e.toString());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {

            // Translating before scaling keeps the pan in screen pixels; onTouchEvent undoes it as
            // (screen - pan) / scaleFactor.
            pan(canvas);

            canvas.scale(scaleFactor, scaleFactor);

            /* Style the canvas */
            canvas.drawColor(Color.WHITE);

            /*
             * Draw the sprite once the canvas's matrix is transformed
             */
            try {
                // Another thread can add or remove sprites while this loop runs; the resulting
                // ConcurrentModificationException is logged, and the frame still gets its
                // highlights and origin.
                for (AdvDesignSprite sprite : sprites)
                    sprite.onDraw(canvas);
            } catch (ConcurrentModificationException e) {
                Log.e("AdvDesignView OnDraw", e.toString());
            }
            drawCircle(canvas, x, y, selectionCircleVisibility);
            drawSelectionRect(canvas, selectionRectVisibility);
            drawOrigin(canvas);
        }
    }


    private void pan(Canvas canvas) {
        canvas.translate(panx, pany); // translate() manipulates canvas' matrix
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lets the view's own press handling run, so it can report long clicks to the listener set
        // in init.
        super.onTouchEvent(event);

        // Every event goes to the pinch detector first, which updates scaleFactor.
        detector.onTouchEvent(event);

        // With two or more pointers the gesture pans instead, and isMultiTouch also blocks
        // dragging and long clicks.
        if(event.getPointerCount() > 1)
        {
            isMultiTouch = true;
            panListener(event);
        }
        else
            isMultiTouch = false;


        if(longClicked&&(!isLocked)){
            // Screen to drawing coordinates. Example: a touch at x = 410 with panx = 10 and
            // scaleFactor = 0.8 gives (410 - 10) / 0.8 = 500.
            x = (event.getX() - panx) / scaleFactor;
            y = (event.getY() - pany) / scaleFactor;
            // Second long press in connection mode: a first terminal is already held in pos and
            // selectedSprite, so look for the target terminal under the finger.
            if( pos != 0 && !(isEditMode) && (selectedSprite!=null) )
            {
                pos_con=0;
                boolean sprite_found = false;
                for(AdvDesignSprite sprite: sprites)
                {
                    // The first sprite in list order with a terminal at the point wins.
                    pos_con = sprite.getSelectedTerminal(x, y);
                    if (pos_con > 0) {
                        connection_sprite = sprite;
                        sprite_found = true;
                        break;
                    }
                }

                // Every path that sets connection_sprite also clears it afterwards, so here it is
                // non-null only when this search found a sprite.
                if(connection_sprite != null)
                {

                    // Rejects joining a sprite to itself, or to a target terminal that already has
                    // a connection.
                    if(!checkForDuplicateTerminalCons(pos_con,connection_sprite))
                    {
                        selectedSprite.setEndOfLines(pos, pos_con, connection_sprite);
                        if (!AdvancedNetworkDesign.dontShowLineDesDialogueAutomatically) {
                            // Must run before the reset below, since it reads pos, selectedSprite
                            // and selectionCircleVisibility to fill the detail intent.
                            addDetailToTerminal(true);

                        }
                    }
                    else
                    {
                        Toast.makeText(getContext(), getResources().getString(R.string.invalid_connection), Toast.LENGTH_LONG).show();
                    }
                    pos = 0;
                    selectedSprite = null;
                    connection_sprite = null;
                    selectionCircleVisibility = false;
                    // The selection is cleared whether or not the join was accepted, then signal
                    // strength is recalculated.
                    AdvancedNetworkDesign.calculateSignalStrength();
                }
                if(!sprite_found) {
                    pos = 0;
                    selectedSprite = null;
                    connection_sprite = null;
                    selectionCircleVisibility = false;
                }
            }
            else {
                // First long press in connection mode: remember the first terminal under the
                // finger and show the ring around it. If no sprite matches, pos ends as the last
                // sprite's result (unchanged if there are no sprites).
                if(!isEditMode) {

                    for (AdvDesignSprite sprite : sprites) {
                        pos = sprite.getSelectedTerminal(x, y);
                        if (pos > 0) {
                            selectedSprite = sprite;
                            selectionCircleVisibility = true;
                            break;
                        }
                    }
                }
            }
            if(selectedSprite!=null)
                Log.d("OnTouchEvent","X="+x+" Y="+y+"  Width"+selectedSprite.width+" Height"+selectedSprite.height+" pos = "+pos);
            // One long click yields only one selection step.
            longClicked=false;
        }




        // Dragging happens on every single-finger event in unlocked edit mode, not only after a
        // long press.
        if (isEditMode && !isMultiTouch && !isLocked) {
            float touchX = (event.getX() - panx) / scaleFactor;
            float touchY = (event.getY() - pany) / scaleFactor;
            // Locks the holder so the list walk and position update serialise with any other code
            // that locks the same holder.
            synchronized (getHolder()) {
                // Walks from the end so that the sprite drawn on top gets the touch when sprites
                // overlap.
                for (int i = sprites.size() - 1; i >= 0; i--) {
                    AdvDesignSprite sprite = sprites.get(i);
                    if (sprite.isCollition(touchX, touchY)) {
                        sprite.updatePosition(touchX, touchY);
                        selectedSprite = sprite;
                        selectionRectVisibility = true;
                        break;
                    }
                }
            }
        }


        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                longClicked=false;
                break;
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Draws a translucent yellow ring of radius 25 around the selected terminal's input
     * coordinate, in drawing coordinates. It draws only while the surface is valid and the circle
     * flag is set.
     */
    private void drawCircle(Canvas canvas, float x, float y, boolean visibility) {
        if (getHolder().getSurface().isValid() && visibility) {
            if( selectedSprite != null && pos > 0)
            {
                float[] outputCoord = selectedSprite.inputCoordList.get(pos - 1);

                Paint linePaint = new Paint();
                linePaint.setColor(Color.YELLOW);
                linePaint.setStrokeWidth(50);
                linePaint.setAlpha(100);
                linePaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(outputCoord[0] , outputCoord[1], 25, linePaint);
            }
        }
    }
    /**
     * Highlights the selected sprite with a translucent yellow box centred on its x and y,
     * reaching width and height to each side; for example x = 200 and width = 50 span 150 to 250.
     */
    private void drawSelectionRect(Canvas canvas, boolean visibility) {
        if (getHolder().getSurface().isValid() && visibility ) {
            if(selectedSprite!=null ) {
                Paint linePaint = new Paint();
                linePaint.setColor(Color.YELLOW);
                linePaint.setStrokeWidth(75);
                linePaint.setAlpha(100);
                linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                int rectWidth=20,rectHeight=20,rectX=0,rectY=0;
                if(selectedSprite!=null) {
                    rectWidth = selectedSprite.width;
                    rectHeight = selectedSprite.height;
                    rectX = selectedSprite.x;
                    rectY = selectedSprite.y;
                }
                canvas.drawRect(rectX- rectWidth, rectY-rectHeight, rectX + rectWidth, rectY+rectHeight, linePaint);
            }
        }
    }
    /**
     * Draws two faint 100-unit arrows from the drawing origin along the positive x and y axes, so
     * the point (0, 0) stays visible however the view is panned or zoomed.
     */
    private void drawOrigin(Canvas canvas)
    {
        Path linePath = new Path();
        linePath.moveTo(0, 0);
        linePath.lineTo(0, 100);
        linePath.moveTo(0, 0);
        linePath.lineTo(100, 0);
        linePath.moveTo(100, 0);
        linePath.lineTo(85, 10);
        linePath.moveTo(100, 0);
        linePath.lineTo(85, -10);
        linePath.moveTo(0, 100);
        linePath.lineTo(10,85);
        linePath.moveTo(0, 100);
        linePath.lineTo(-10,85);
        Paint linePaint = new Paint();
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(2);
        linePaint.setAlpha(50);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(linePath, linePaint);
    }

    /**
     * Nothing is asked when neither a terminal nor a sprite is selected; otherwise deleteBtnClick
     * runs only after the user confirms.
     */
    public static void confirmDeleteBox(){
         if(pos==0&&selectedSprite==null){
             Toast.makeText(mContext, mContext.getResources().getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
         }
        else {
             new AlertDialog.Builder(mContext)
                     .setTitle(mContext.getResources().getString(R.string.confirm_delete))
                     .setMessage(mContext.getResources().getString(R.string.confirm_delete_des))
                     .setIcon(R.drawable.ic_delete)
                     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                             deleteBtnClick();

                         }
                     }).setNegativeButton(android.R.string.no, null).show();
        }


    }

    /**
     * Moves the pan by a fixed 5 pixels per event in the direction the first pointer moved, on
     * each axis where it moved more than one pixel (for non-negative coordinates), so pan speed
     * depends on the event rate rather than on finger distance.
     */
    private void panListener(MotionEvent event) {
        if(prevX!=0) {
            if (Math.abs(event.getX()) - Math.abs(prevX) > 1 || Math.abs(prevX) - Math.abs(event.getX()) > 1) {
                if (event.getX() > prevX)
                    panx += 5;
                else if (event.getX() < prevX)
                    panx -= 5;
            }
            if (Math.abs(event.getY()) - Math.abs(prevY) > 1|| Math.abs(prevY)-Math.abs(event.getY()) > 1) {
                if (event.getY() > prevY)
                    pany += 5;
                else if (event.getY() < prevY)
                    pany -= 5;
            }
        }
        prevX = event.getX();
        prevY = event.getY();
    }

    /**
     * In connection mode, removes the connection at the selected terminal. In edit mode, removes
     * the selected sprite after detaching every output that points at it. A sprite whose device id
     * is "-999", which addDetailToTerminal treats as the transmitter, cannot be deleted.
     */
    public static void deleteBtnClick()
    {


        if(!isEditMode) {
            if (pos != 0) {
                // pos is 1-based, while deleteConnection is passed a 0-based index.
                selectedSprite.deleteConnection(pos - 1);
                pos = 0;
                selectionCircleVisibility = false;
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
                Log.d("DeleteBtn", "pressed");
            }
        }



         if(isEditMode && selectedSprite!=null)
         {
             if(!selectedSprite.deviceId.equals("-999"))
             {

                 Iterator<AdvDesignSprite> sprite_iterator = sprites.iterator();
                 while(sprite_iterator.hasNext())
                 {
                     AdvDesignSprite sprite = sprite_iterator.next();
                     // connectionSpriteList, terminals and outputCoordList are indexed in step, so
                     // index i names the same output in all three.
                     for(int i=0;i<sprite.connectionSpriteList.size();i++)
                     {
                         if(sprite.connectionSpriteList.contains(selectedSprite))
                         {
                             // Detach every output terminal that points at one of the deleted sprite's inputs
                             for(int j=0;j<selectedSprite.inputCoordList.size();j++)
                             {
                                 // == compares array references, so an output matches only if it
                                 // holds the very same coordinate array object as the input.
                                 if(sprite.outputCoordList.get(i) == selectedSprite.inputCoordList.get(j))
                                 {
                                     Log.d("Delete after comparing", "terminal " + i + " "+sprite.connectionSpriteList.toString());
                                     sprite.connectionSpriteList.set(i,null);
                                     if (sprite.terminals.get(i)!=null) {
                                         sprite.terminals.set(i,null);
                                         sprite.outputCoordList.set(i,null);
                                     }
                                 }
                             }
                         }
                     }

                 }
                 // Removing through the list rather than the iterator is fine here because the
                 // iteration has finished.
                 sprites.remove(selectedSprite);
                 selectionRectVisibility=false;
             }
             else
             {
                 Toast.makeText(mContext, mContext.getResources().getString(R.string.required), Toast.LENGTH_LONG).show();
             }

         }

    }

    /**
     * A checked switch turns connection mode on; any selection is dropped because it may belong to
     * the other mode.
     */
    public static void toggleEdit(boolean isChecked)
    {
        isEditMode = !isChecked;
        selectionRectVisibility = false;
        selectionCircleVisibility = false;
        selectedSprite = null;
        pos = 0;
    }
    /**
     * A checked switch unlocks touch editing; the selection is cleared as in toggleEdit.
     */
    public static void toggleLock(boolean isChecked)
    {
         isLocked = !isChecked;
        selectionRectVisibility = false;
        selectionCircleVisibility = false;
        selectedSprite = null;
        pos = 0;
    }

    /**
     * Restores the default zoom and pan; the next frame drawn picks them up.
     */
    public static void resetView()
    {
        scaleFactor = 0.8f;
        panx = 10;
        pany = 65;
    }
    /**
     * Opens the terminal details screen for the selected terminal, passing its line description,
     * distance, colour and name, the sprite's input value and the 1-based position. withPosition
     * also adds the sprite's index in the shared list as spritePos.
     */
    public static void addDetailToTerminal(boolean withPosition)
    {

        if(selectionCircleVisibility && selectedSprite!=null)
        {
            String heading = selectedSprite.heading;
            // All terminal lists are 0-based, hence pos - 1.
            String contents = selectedSprite.terminalLineDes.get(pos - 1);
            String deviceId = selectedSprite.deviceId;
            boolean isTransmitter = deviceId.equals("-999");

            float distance = selectedSprite.terminalLineDist.get(pos-1);
            int color = selectedSprite.terminalLineColor.get(pos-1);
            float input = selectedSprite.input;
            String terminalName = selectedSprite.terminalNames.get(pos-1);
            Intent intent = new Intent(mContext, AdvNetworkDesignTerminalDetails.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("deviceHeading", heading);
            intent.putExtra("inputVal", input);
            intent.putExtra("lineDescription", contents);
            intent.putExtra("lineDistance", distance);
            intent.putExtra("lineColor", color);
            intent.putExtra("selectedTerminalPos", pos);
            intent.putExtra("selectedTerminalName", terminalName);
            intent.putExtra("isTransmitter", isTransmitter);

            if(withPosition)
                intent.putExtra("spritePos", sprites.indexOf(selectedSprite));

            mContext.startActivity(intent);
        }
        else
        {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the device details screen for the sprite highlighted in edit mode; a transmitter
     * sprite gets an access-denied message instead.
     */
    public static void addDetailToDevice()
    {
        if(selectionRectVisibility && selectedSprite!=null ) {
            String heading = selectedSprite.heading;
            String contents = selectedSprite.description;
            String deviceId = selectedSprite.deviceId;
            if (!deviceId.equals("-999")) {
                Intent intent = new Intent(mContext, AdvancedDesignDeviceDetails.class);
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("deviceHeading", heading);
                intent.putExtra("deviceListString", AdvancedNetworkDesign.deviceDetailsListString);
                intent.putExtra("terminalcount", selectedSprite.colors.size());
                intent.putExtra("lossString", selectedSprite.lossString);
                // The cast needs terminalNames to be an ArrayList at run time, or it throws
                // ClassCastException.
                intent.putStringArrayListExtra("terminalNames", (ArrayList<String>) selectedSprite.terminalNames);
                intent.putExtra("input",selectedSprite.input);
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_items_selected), Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Replaces the selected terminal's description, distance and colour in place by removing and
     * reinserting at pos - 1. It then sets the sprite input from the text, recomputes losses and
     * clears the selection. Text that does not parse as a float sets the input to 0 and shows a
     * message.
     */
    public static void modifyLineDescription(String input, float distance, String description, int color)
    {

        if(selectionCircleVisibility && selectedSprite!=null) {
            selectedSprite.terminalLineDes.remove(pos - 1);
            selectedSprite.terminalLineDes.add(pos - 1, description);

            selectedSprite.terminalLineDist.remove(pos-1);
            selectedSprite.terminalLineDist.add(pos-1,distance);
            try {
                selectedSprite.input=Float.parseFloat(input);
            }catch (NumberFormatException e)
            {
                selectedSprite.input = 0;
                Toast.makeText(mContext, mContext.getResources().getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
            }
            selectedSprite.terminalLineColor.remove(pos-1);
            selectedSprite.terminalLineColor.add(pos-1,color);

            selectedSprite.setCalculatedLossValues();
            pos = 0;
            selectedSprite = null;
            connection_sprite = null;
            selectionCircleVisibility = false;
            AdvancedNetworkDesign.calculateSignalStrength();
        }

    }
    /**
     * The same update for a sprite chosen by list index and a 1-based terminal position, so it
     * works without a live selection; a negative index does nothing. The static selection is still
     * cleared afterwards.
     */
    public static void modifyLineDescription(String input, float distance, String description, int color, int selectedSprite_pos, int selectedTerminal_pos)
    {
        AdvDesignSprite sprite = selectedSprite_pos >= 0 ? sprites.get(selectedSprite_pos) : null;
        if( sprite !=null) {
            Log.d("modifyLineDes", sprite.heading + " terminal="+selectedTerminal_pos);
            sprite.terminalLineDes.remove(selectedTerminal_pos-1);
            sprite.terminalLineDes.add(selectedTerminal_pos-1, description);

            sprite.terminalLineDist.remove(selectedTerminal_pos-1);
            sprite.terminalLineDist.add(selectedTerminal_pos-1,distance);
            try {
                sprite.input=Float.parseFloat(input);
            }catch (NumberFormatException e)
            {
                sprite.input = 0;
                Toast.makeText(mContext, mContext.getResources().getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
            }
            sprite.terminalLineColor.remove(selectedTerminal_pos-1);
            sprite.terminalLineColor.add(selectedTerminal_pos-1,color);

            sprite.setCalculatedLossValues();
            pos = 0;
            selectedSprite = null;
            connection_sprite = null;
            selectionCircleVisibility = false;
            AdvancedNetworkDesign.calculateSignalStrength();
        }

    }
    /**
     * Applies only while a sprite is highlighted in edit mode.
     */
    public static void modifyDeviceDescription(String input)
    {
        if(selectionRectVisibility && selectedSprite!=null)
            selectedSprite.description = input;

    }

    /**
     * Returns the shared list itself, so the caller sees later edits, and any change it makes
     * shows up in the drawing.
     */
    public static List<AdvDesignSprite> saveDrawingView()
    {
        return sprites;

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Pinch handler: the zoom is multiplied by each step's factor and then clamped; for
         * example 0.8 times 1.5 is 1.2, which is capped to MAX_ZOOM, 1.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
            xCenter = detector.getFocusX();
            yCenter = detector.getFocusY();

            invalidate();
            return true;
        }

    }
    /**
     * Renders the current view into a new bitmap whose shorter side is 1500 pixels, then adds the
     * app icon and title in its top-left corner. For a 1080 x 1920 view the factor is 1500 / 1080
     * ≈ 1.389, giving a 1500 x 2666 bitmap.
     */
    public Bitmap captureScreenShot()
    {
        float maxpixelsLength = 1500;
        float screenWidth = getWidth() > getHeight() ? getHeight() : getWidth();
        float scale = maxpixelsLength / screenWidth;
        Bitmap bitmap= Bitmap.createBitmap((int) (getWidth()*scale),(int) (getHeight()*scale), Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(bitmap);

        // Uses the same transform as onDraw with everything multiplied by the bitmap factor, so
        // the image matches the screen at a higher resolution.
        canvas.translate(panx*scale, pany*scale);

        canvas.scale(scale*scaleFactor, scale*scaleFactor);

            /* Style the canvas */
        canvas.drawColor(Color.WHITE);

            /*
             * Draw the sprite once the canvas's matrix is transformed
             */
        try {
            for (AdvDesignSprite sprite : sprites)
                sprite.onDraw(canvas);
        } catch (ConcurrentModificationException e) {
            Log.e("AdvDesignView OnDraw", e.toString());
        }
        drawCircle(canvas, x, y, selectionCircleVisibility);
        drawSelectionRect(canvas, selectionRectVisibility);
        drawOrigin(canvas);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.dark_grey_text));
        // Sizes are divided by scaleFactor because the canvas is scaled, so the text and logo keep
        // a fixed size at any zoom.
        textPaint.setTextSize(getResources().getDimension(R.dimen.text_size_large)/scaleFactor);
        if (Build.VERSION.SDK_INT >= 18) {
            // The clip bounds are in drawing coordinates here, so their top-left is the bitmap's
            // top-left corner after the transform.
            Rect dest = canvas.getClipBounds();
            Log.d("AdvDesignView", "boundx" + dest.left + ", boundy" + dest.top);
            int logoHeight = (int) (getResources().getDimension(R.dimen.screenshot_logo)/scaleFactor);
            int offsetX = 20;
            int offsetY = (int)(20/scaleFactor);
            Bitmap applogo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            canvas.drawBitmap(applogo, new Rect(0, 0, applogo.getWidth(), applogo.getHeight()), new Rect(dest.left + 10, dest.top + 10, dest.left + logoHeight, dest.top + logoHeight), p);
            canvas.drawText(AdvancedNetworkDesign.title, dest.left + logoHeight + offsetX, dest.top + logoHeight - offsetY, textPaint);
        }
        return bitmap;
    }



    /**
     * Returns true when the join must be refused: the target is the selected sprite itself, or
     * some sprite already has a connection to the target at that terminal. terminals holds 0-based
     * indices while pos_con is 1-based, so a stored 2 blocks pos_con 3.
     */
    private boolean checkForDuplicateTerminalCons(int pos_con, AdvDesignSprite connection_sprite){
        if(selectedSprite.equals(connection_sprite))
        {
            return true;
        }
        Iterator<AdvDesignSprite> it = sprites.iterator();
        while(it.hasNext()){
            AdvDesignSprite sprite = it.next();
            List<Integer> terminals = sprite.terminals;
            List<AdvDesignSprite> connectionList = sprite.connectionSpriteList;
            // i keeps terminals in step with connectionSpriteList; null entries, as left by
            // deleteBtnClick, are skipped.
            int i=0;
            for(AdvDesignSprite se:connectionList)
            {
                if(se!=null && terminals.get(i)!=null && (terminals.get(i)+1) == pos_con && se.equals(connection_sprite) )
                {
                    Log.d("test"+se.heading,pos_con+"=="+terminals.get(i));
                    return true;
                }
                i++;
            }
        }

        return false;
    }

}
