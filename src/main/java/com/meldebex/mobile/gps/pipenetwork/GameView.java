/*
 * Shows a pannable, zoomable drawing of device sprites on a SurfaceView and turns touches into
 * sprite moves, terminal-to-terminal links and deletions. Most state is static (the sprite list,
 * the selected sprite and terminal, mode flags, pan and zoom), so the static methods called from
 * other screens act on whichever view was built last. Touches convert screen points to drawing
 * coordinates as (screen - pan) / scaleFactor, the inverse of the translate-then-scale transform
 * used by onDraw and captureScreenShot. Deletions can first call the server (image removal,
 * customer removal) and finish in the response handlers, which rely on selectedSprite still
 * pointing at the item being deleted.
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
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class GameView extends SurfaceView {

    public static boolean isEditMode = true;//By default edit mode is enabled
    public static boolean isLocked = true;//By default detail dragging is locked
    private ScaleGestureDetector detector;
    private static float panx = 10;
    private static float pany = 10;
    private static float prevX, prevY;
    private float x = 0, y = 0;
    private float xCenter=0, yCenter=0;
    private float w=0, h=0;
    /**
     * Terminal picked on selectedSprite in connection mode, counted from 1 so that pos - 1 indexes
     * the sprite's coordinate lists; 0 means no terminal is picked.
     */
    public static int pos;
    /**
     * Static so the static dialog, toast and intent helpers can reach a context; each constructor
     * overwrites it with its own.
     */
    static Context mContext;
    /**
     * Set by the long-click listener and consumed by the next touch event handled while the editor
     * is unlocked.
     */
    boolean longClicked = false;
    long clicktime = System.currentTimeMillis();
    /**
     * Draw order follows list order, so later entries paint over earlier ones; the edit-mode drag
     * search walks it backwards to hit the topmost one first.
     */
    public static List<GameSprite> sprites;
    static GameSprite selectedSprite;
    /**
     * End sprite of a link being made; cleared after each completed attempt so a miss on the next
     * tap leaves it null.
     */
    GameSprite connection_sprite;
    int pos_con = 0;
    boolean isMultiTouch = false;
    Bitmap btn, btn1, btn2;
    private static float MIN_ZOOM = 0.25f;
    private static float MAX_ZOOM = 1.0f;
    private GameLoopThread gameLoopThread;
    private SurfaceHolder holder;
    int[] color_code = {0xFF00FFFF, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000};
    String[] sampleNames = {"", "", "", ""};
    /**
     * Zoom applied after the pan translation; kept between MIN_ZOOM and MAX_ZOOM by ScaleListener.
     */
    private static float scaleFactor = 0.8f;
    static boolean selectionRectVisibility, selectionCircleVisibility = false;

    /**
     * Every constructor stores the context before init, so static helpers use the newest view's
     * context.
     */
    public GameView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    /**
     * Resets all shared static state, so building a new view starts from an empty sprite list,
     * default zoom and pan, and locked edit mode.
     */
    private void init() {
        detector = new ScaleGestureDetector(
                getContext(), new ScaleListener());
        scaleFactor=0.8f;
        panx=10;
        pany=10;
        selectionRectVisibility=false;
        sprites = new ArrayList<GameSprite>();
        isEditMode = true;//by default true
        isLocked = true;//by default true
        gameLoopThread = new GameLoopThread(this);
        holder = getHolder();
        // Ties the drawing thread's life to the surface: it starts when the surface exists and is
        // joined when it goes away.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                resume();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Must finish before the callback returns, since drawing to the surface after
                // surfaceDestroyed returns is not allowed.
                destroy();
            }

        });
        // View.onTouchEvent (called from onTouchEvent) detects the long press; the listener
        // ignores it while more than one finger is down so a pinch does not start a link.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Log.v("debug", "LONG CLICK!");
                if(isMultiTouch)
                    return false;
                longClicked = true;
                return true;
            }
        });
        // The view is not laid out yet inside a constructor, so getWidth and getHeight give 0 and
        // this just divides the pan by the zoom: 10 / 0.8 = 12.5.
        panx=(panx-this.getWidth()/2)/scaleFactor;
        pany=(pany-this.getHeight()/2)/scaleFactor;
    }

    /**
     * Appends, so the new sprite draws above all existing ones and is the first candidate in the
     * drag search.
     */
    public void addSprites(int id, int[] colors, String[] names, String name, int x, int y, int width, int height, String description, String cableName, String imageName, String ip, String LossString, String calculatedLoss, String cableDesString, String customLoss, String wayType, int devOutType, String uniqueId, String isNode) {
        sprites.add(createSprite(id, colors, names, name, x, y, width, height, description, cableName, imageName, ip, LossString, calculatedLoss, cableDesString, customLoss, wayType, devOutType, uniqueId, isNode));
    }

    private GameSprite createSprite(int resId, int[] colors, String[] names, String name, int x, int y, int width, int height, String description, String cableName, String imageName, String ip, String LossString, String calculatedLoss, String cableDesString, String customLoss, String wayType, int devOutType, String uniqueId, String isNode) {
        // resId is a drawable resource id decoded to the sprite's bitmap.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
        return new GameSprite(this, bmp, colors, names, name, x, y, width, height, description, cableName, imageName, ip, LossString, calculatedLoss, cableDesString, customLoss, wayType, devOutType, uniqueId, isNode);
    }

    /**
     * Stops the loop flag first, then joins; an interrupt does not abort the wait, it just retries
     * until the thread has really ended.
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
     * A Java thread can be started only once, so a terminated one is replaced; starting a thread
     * that is still running throws IllegalThreadStateException, which is logged so repeated
     * surface creation does not crash.
     */
    public void resume() {
        try {
            if (gameLoopThread.getState() == Thread.State.TERMINATED) {
                gameLoopThread = new GameLoopThread(this);
            }
            gameLoopThread.setRunning(true);
            gameLoopThread.start();
        }catch (IllegalThreadStateException ex){
            Log.e("GameView", ex.toString());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // viewport background
        if (canvas != null) {
            // Translating before scaling keeps the pan in screen pixels: a drawing point p lands
            // at pan + scaleFactor * p, which the touch code inverts.
            pan(canvas);
            canvas.scale(scaleFactor, scaleFactor);
        } else
            return;
        canvas.drawColor(Color.WHITE);
        // If the list changes while it is being walked, the rest of the sprites are skipped for
        // this frame and the overlays below still draw.
        try {
            for (GameSprite sprite : sprites) {
                sprite.onDraw(canvas);
            }
        } catch (ConcurrentModificationException ex) {
                Log.e("GameView OnDraw",ex.toString());
        }
        drawCircle(canvas, x, y, selectionCircleVisibility);
        drawSelectionRect(canvas, selectionRectVisibility);
        drawOrigin(canvas);
    }

    //pan the current canvas
    private void pan(Canvas canvas) {
        canvas.translate(panx, pany);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Calling the View implementation first is what lets the long-click listener fire.
        super.onTouchEvent(event);
        detector.onTouchEvent(event);
        // A second finger switches to panning and also blocks the long-click and drag handling
        // below for this event.
        if(event.getPointerCount()>1) {
            isMultiTouch=true;
            panListener(event);
        }
        else
            isMultiTouch=false;

        // connecting lines
        //if is unlocked
        if (longClicked && !isLocked) {
            // Example: touch x 410 with pan 10 and zoom 0.8 gives (410 - 10) / 0.8 = 500 in
            // drawing units.
            x = (event.getX()-panx)/scaleFactor;
            y = (event.getY()-pany)/scaleFactor;
            // First tap of a link: runs when no terminal is held yet; in edit mode this branch
            // does nothing, so links can only be made with edit mode off.
            if (pos == 0|| isEditMode||selectedSprite==null) {
                //if drag circle doesn't exists
                // not edit mode
                if (!isEditMode) {
                    for (GameSprite sprite : sprites) {
                        // A positive result is treated as a hit; when nothing is hit pos keeps the
                        // last sprite's result, and with an empty list pos is left unchanged.
                        pos = sprite.getSelectedTerminal(x, y);

                        if (pos > 0) {
                            selectedSprite=sprite;
                            selectionCircleVisibility=true;
                            break;
                        }
                    }
                }
            } else {
                //if drag circle exists
                // not edit mode
                // && selected sprite isn't null (add connection)
                if (pos != 0 && !isEditMode && selectedSprite != null) {
                    //loop through all sprites to check if end of link is selected
                    pos_con = 0;
                    // Second tap: search for the end terminal the same way, stopping at the first
                    // sprite that reports a hit.
                    for (GameSprite sprite : sprites) {
                        pos_con= sprite.getSelectedTerminal(x, y);
                        if (pos_con> 0) {
                            connection_sprite=sprite;
                            break;
                        }
                    }
                    // When no end terminal was hit the start terminal stays held, so the user can
                    // long-press again on a target.
                    if(connection_sprite!=null){
                        if(!checkForDuplicateTerminalCons(pos_con,connection_sprite))
                            selectedSprite.setEndOfLines(pos,pos_con, connection_sprite);
                        else
                            Toast.makeText(getContext(),getResources().getString(R.string.invalid_connection),Toast.LENGTH_LONG).show();
                        // After a success or a rejected duplicate the selection is cleared so the
                        // next long press starts a new link.
                        pos=0;
                        selectedSprite=null;
                        connection_sprite=null;
                        selectionCircleVisibility=false;
                    }
                }
            }
            if (selectedSprite != null)
                Log.d("OnTouchEvent", "X=" + x + " Y=" + y + "  Width" + selectedSprite.width + " Height" + selectedSprite.height + " pos = " + pos);
            // One long press yields exactly one terminal pick; another long press is needed for
            // the next step.
            longClicked = false;
        }

        // EDIT mode
        // Dragging the touched sprite
        if (isEditMode && !isMultiTouch && !isLocked) {
            // Local x and y shadow the fields, so the drag does not move the selection circle's
            // stored point.
            float x = (event.getX()-panx)/scaleFactor;
            float y = (event.getY()-pany)/scaleFactor;
            // Locks on the surface holder so list access here is serialized with any other code
            // holding the same lock.
            synchronized (getHolder()) {
                for (int i = sprites.size() - 1; i >= 0; i--) {
                    GameSprite sprite = sprites.get(i);
                    // collision detection
                    // based on the X and Y coordinates of touch and area occupied by sprite
                    // selecting the top most sprite
                    if (sprite.isCollition(x, y)) {
                        // Every touch event (down, move, up) over a sprite moves it, so the sprite
                        // follows the finger while the rectangle stays on it.
                        sprite.updatePosition(x,y);
                        selectedSprite = sprite;
                        selectionRectVisibility=true;
                        break;
                    }
                }
            }
        }
        // Only ACTION_UP matters here: it drops a pending long press that was never used.
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                longClicked = false;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void drawCircle(Canvas canvas, float x, float y, boolean show) {
        if (getHolder().getSurface().isValid()) {
            // Drawn at the stored coordinate of the held terminal, index pos - 1 of the sprite's
            // input list.
            if (show && selectedSprite != null && pos > 0) {
                float[] coord = selectedSprite.inputCoordList.get(pos - 1);
                Paint paint = new Paint();
                paint.setColor(Color.YELLOW);//yellow selection circle
                paint.setStrokeWidth(50);//thick outline
                paint.setAlpha(100);//semi-transparent
                paint.setStyle(Paint.Style.STROKE);//for outline circle
                //draw at the selected terminal's coordinate
                canvas.drawCircle(coord[0], coord[1], 25, paint);
            }
        }
    }
    /**
     * Outlines the sprite picked by an edit-mode drag.
     */
    private void drawSelectionRect(Canvas canvas, boolean show) {
        if (getHolder().getSurface().isValid()) {
            if (show && selectedSprite != null) {
                Paint paint = new Paint();
                paint.setColor(Color.YELLOW);//yellow selection rect
                paint.setStrokeWidth(75);//thick outline
                paint.setAlpha(100);//semi-transparent
                paint.setStyle(Paint.Style.FILL_AND_STROKE);//filled rect
                int w=20;
                int h=20;
                int centerX=0;
                int centerY=0;
                if(selectedSprite!=null){
                    w=selectedSprite.width;
                    h=selectedSprite.height;
                    centerX=selectedSprite.x;
                    centerY=selectedSprite.y;
                }
                // Spans from center minus size to center plus size, e.g. width 50 at x 200 covers
                // 150 to 250.
                canvas.drawRect(centerX-w, centerY-h, centerX+w, centerY+h, paint);
            }
        }
    }

    //draw origin of current image
    private void drawOrigin(Canvas canvas){
        // Two 100-unit axes from the drawing origin along +x and +y, each ending in an arrowhead
        // of two strokes drawn back 15 units and out 10 units; drawn after the transform, so it
        // marks where drawing coordinate 0,0 is on screen.
        Path path = new Path();
        path.moveTo(0, 0);// used for first point
        path.lineTo(0, 100);
        path.moveTo(0, 0);// used to move point
        path.lineTo(100, 0);
        path.moveTo(100, 0);
        path.lineTo(85, 10);
        path.moveTo(100, 0);
        path.lineTo(85, -10);
        path.moveTo(0, 100);
        path.lineTo(10, 85);
        path.moveTo(0, 100);
        path.lineTo(-10, 85);
        Paint paint= new Paint();
        paint.setColor(Color.DKGRAY);//dark grey axes
        paint.setStrokeWidth(2);//thin lines
        paint.setAlpha(50);//mostly transparent
        paint.setStyle(Paint.Style.STROKE);//outline only
        canvas.drawPath(path, paint);
    }

    //ask for confirmation before deleting the selected item
    public static void confirmDeleteBox() {
        // Nothing held in either mode: only a toast, no dialog.
        if (pos == 0 && selectedSprite == null) {
            Toast.makeText(mContext,mContext.getResources().getString(R.string.no_items_selected),Toast.LENGTH_SHORT).show();
        } else if (isEditMode && selectedSprite.isNode.equals("1")) {
            // deleting a node also deletes its customers, so the password is required
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Inflated with the drawing screen's inflater to provide the password field inside the
            // dialog.
            View view = DrawingActivity.activity.getLayoutInflater().inflate(R.layout.alert_password_layout, null);
            final EditText passwordText = (EditText) view.findViewById(R.id.alert_password);
            builder.setView(view)
                    .setTitle(mContext.getResources().getString(R.string.confirm_delete))
                    .setMessage(mContext.getResources().getString(R.string.this_will_also_delete_customers))
                    .setIcon(R.drawable.ic_delete)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion only goes ahead when the typed text equals the password
                            // kept from login; otherwise nothing is removed.
                            if (passwordText.getText().toString().equals(LoginActivity.password)) {
                                deleteImageIfExist();
                                deleteCustomersIfExist();
                            } else {
                                Toast.makeText(mContext,mContext.getResources().getString(R.string.incorrect_pwd),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            builder.create().show();
        } else {
            // Plain confirmation: in edit mode it removes the sprite (through the image path),
            // otherwise the held connection.
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getResources().getString(R.string.confirm_delete))
                    .setMessage(mContext.getResources().getString(R.string.confirm_delete_des))
                    .setIcon(R.drawable.ic_delete)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isEditMode) {
                                deleteImageIfExist();
                            } else {
                                deleteBtnClick();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    //delete the customers attached to the selected node on the server
    private static void deleteCustomersIfExist() {
        // deleteImageIfExist runs just before this; the sprite removal there does not clear
        // selectedSprite, so these fields still belong to the node being deleted.
        String deviceUid = selectedSprite.uniqueId;
        String isNode = selectedSprite.isNode;
        String deviceHeading = selectedSprite.heading;
        String junctionTitle = DrawingActivity.title;
        // Only nodes with a uid get a server call; in other cases nothing happens and no loading
        // popup is shown.
        if (!deviceUid.isEmpty() && isNode.equals("1")) {
            MainActivity.loadingPopup.showLoadingPopUp(DrawingActivity.activity);
            String apiPath = "DeleteCustomerDetailsbyUId?orgId=" + LoginActivity.orgId + "&jnId=" + DrawingActivity.jnId
                    + "&deviceUId=" + deviceUid + "&jnName=" + Uri.encode(junctionTitle) + "&devName=" + Uri.encode(deviceHeading)
                    + "&loginId=" + Uri.encode(LoginActivity.userName);
            // Name fields are URI-encoded; the space replacement also covers the parts that are
            // not, such as the ids.
            String url = (MainActivity.ip + apiPath).replaceAll(" ", "%20");
            Log.d("api_req", url);
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Result", response);
                    deleteCustomerResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.failed_to_delete),Toast.LENGTH_LONG).show();
                }
            });
            // Queued on the app-wide Volley queue under the tag api_req; onResponse closes the
            // popup through deleteCustomerResponse, onErrorResponse closes it directly.
            AppController.getInstance().addToRequestQueue(request, "api_req");
        }
    }

    public static void deleteCustomerResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // An empty body or a body of exactly "0" counts as failure; anything else counts as
        // success.
        if (!response.isEmpty() && !response.equals("0")) {
            Toast.makeText(mContext,mContext.getResources().getString(R.string.success_delete),Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext,mContext.getResources().getString(R.string.failed_to_delete),Toast.LENGTH_LONG).show();
        }
    }

    //delete the device image on the server first, otherwise delete the item directly
    private static void deleteImageIfExist() {
        String imageUrl = selectedSprite.imageUrl;
        // With an empty image URL no request is made and the sprite is removed at once through
        // deleteBtnClick.
        if (!imageUrl.isEmpty()) {
            MainActivity.loadingPopup.showLoadingPopUp(DrawingActivity.activity);
            String apiPath = "DeleteImage?imgFile=" + imageUrl + "&loginId=" + Uri.encode(LoginActivity.userName) + "&orgId="
                    + MainActivity.orgId;
            String url = (MainActivity.ip + apiPath).replaceAll(" ", "%20");
            Log.d("api_req", url);
            // The URL, the send flag and the label deleteDeviceAndImage are handed to RequestData,
            // which carries out the request.
            new RequestData(mContext).execute(new String[]{url, "send", "deleteDeviceAndImage"});
        } else {
            deleteBtnClick();
        }
    }

    public static void imageDeletedResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches with the pattern "0" is true only for the whole string "0", so this mirrors the
        // equals test in deleteCustomerResponse.
        if (!response.matches("0") && !response.isEmpty()) {
            // The sprite is removed first and its image URL cleared afterwards.
            deleteBtnClick();
            modifyDeviceImgURL("");
        } else {
            Toast.makeText(mContext,mContext.getResources().getString(R.string.failed_to_delete),Toast.LENGTH_SHORT).show();
        }
    }

    //delete a connection or item based on selection
    public static void deleteBtnClick() {
        // In connection mode the held terminal's link is removed, pos - 1 turning the 1-based
        // terminal into a list index.
        if (!isEditMode && pos != 0) {
            selectedSprite.deleteConnection(pos-1);
            pos=0;
            selectionCircleVisibility=false;
        }
        else if(!isEditMode && pos == 0){
            // Connection mode with no held terminal: only a toast.
            Toast.makeText(mContext,mContext.getResources().getString(R.string.no_items_selected),Toast.LENGTH_SHORT).show();
            Log.d("DeleteBtn", "pressed");
        }
        // delete sprite
        // if edit mode and contains seleced sprite
        if(isEditMode && selectedSprite!=null) {
            //detect if connected from other to this sprite
            // deleting sprite and also the connections to this sorite
            //then delete the links from source terminals to this sprite
            for (GameSprite sprite : sprites){
                 //loop through the connection sprite list and check it this sprite is present
                 for(int i=0;i<sprite.connectionSpriteList.size();i++){
                     //check if this sprite is present in the connection sprite list
                     if(sprite.connectionSpriteList.contains(selectedSprite)){
                         //loop through all input terminals
                         for(int k=0;k<selectedSprite.inputCoordList.size();k++){
                             //if output terminal X and Y equal to the input terminal of this particular sprite to be deleted  then ompare it
                             if(sprite.outputCoordList.get(i)==selectedSprite.inputCoordList.get(k)){
                                 // The == test compares array identity, not contents, so an output
                                 // slot matches only if it holds the very array object from the
                                 // deleted sprite's input list.
                                 Log.d("Delete after comparing", "terminal "+i+" "+sprite.connectionSpriteList.toString());
                                 // Slots are set to null instead of removed so
                                 // connectionSpriteList, terminals and outputCoordList keep equal
                                 // sizes and shared indices, and the index loop stays valid.
                                 sprite.connectionSpriteList.set(i,null);
                                 if(sprite.terminals.get(i)!=null) {
                                     sprite.terminals.set(i, null);
                                     sprite.outputCoordList.set(i, null);
                                 }
                             }
                         }
                     }
                 }
            }
            // The selection field is left pointing at the removed sprite; the customer and
            // image-URL steps that follow a delete still read it.
            sprites.remove(selectedSprite);
            selectionRectVisibility=false;
        }
    }

    //toggle edit mode
    public static void toggleEdit(boolean isChecked) {
        // A checked switch turns edit mode off; clearing the selection keeps a pick made in one
        // mode from being acted on in the other.
        isEditMode = !isChecked;
        selectionRectVisibility=false;
        selectedSprite=null;
        pos=0;
    }
    //lock or unlock editor, default=lock/true
    public static void toggleLock(boolean isChecked) {
        // A checked switch unlocks the editor; the selection is cleared in the same way as in
        // toggleEdit.
        isLocked = !isChecked;
        selectionRectVisibility=false;
        selectedSprite=null;
        pos=0;
    }
    //to reset the view to defaulr position and scaling
    public static void resetView(){
        // Same values as in init; the view is not asked to redraw here.
        scaleFactor=0.8f;
        panx=10;
        pany=10;
    }

    //add detailed description for the selection device
    public static void addDetailToDevice() {
        // selectionRectVisibility is only set by an edit-mode drag, so a device must have been
        // touched in edit mode first.
        if (selectionRectVisibility) {
            if (selectedSprite != null) {
                // Retrieving common attributes
                String selectedDeviceHeading = selectedSprite.heading;
                String selectedDeviceDescription = selectedSprite.description;
                String selectedDeviceCableId = selectedSprite.cableId;
                String selectedDeviceId = selectedSprite.deviceId;
                String selectedDeviceImageUrl = selectedSprite.imageUrl;
                String lossString = selectedSprite.lossString;
                String calculatedLoss = selectedSprite.calculatedLoss;
                String cableDesString=selectedSprite.cableDesString;
                List<String> terminals=selectedSprite.terminalNames;
                int devOutType = selectedSprite.devOutType;
                String customLoss = selectedSprite.customLoss;
                String deviceUid= selectedSprite.uniqueId;
                String isNode = selectedSprite.isNode;

                // Launching details add page
                Intent intent = new Intent (mContext,AddDeviceDecription.class);
                intent.putExtra("jnId",""+DrawingActivity.jnId);
                intent.putExtra("deviceId",selectedDeviceId);
                intent.putExtra("deviceHeading",selectedDeviceHeading);
                intent.putExtra("deviceDescription",selectedDeviceDescription);
                intent.putExtra("cableId",selectedDeviceCableId);
                intent.putExtra("imageUrl",selectedDeviceImageUrl);
                intent.putExtra("lossString",lossString);
                intent.putExtra("devOutType",devOutType);
                intent.putExtra("calculatedLoss",calculatedLoss);
                // The cast needs terminalNames to be an ArrayList at runtime, since
                // putStringArrayListExtra accepts only that type; another List type throws
                // ClassCastException.
                intent.putStringArrayListExtra("terminals", (ArrayList<String>) terminals);
                intent.putExtra("cableDesString",cableDesString);
                intent.putExtra("orgId",DrawingActivity.orgId);
                intent.putExtra("orgName",DrawingActivity.orgName);
                intent.putExtra("customLoss",customLoss);
                intent.putExtra("deviceUid",deviceUid);
                intent.putExtra("isNode",isNode);

                // Started from the stored context; the edited values come back through
                // modifyDeviceDescription.
                mContext.startActivity(intent);
            }else
                Toast.makeText(mContext,mContext.getResources().getString(R.string.no_items_selected),Toast.LENGTH_SHORT).show();
        }else
            Toast.makeText(mContext,mContext.getResources().getString(R.string.no_items_selected),Toast.LENGTH_SHORT).show();
    }

    //Modify device description after edit is successful
    public static void modifyDeviceDescription(String deviceDescription, String imageUrl, String calculatedLoss, String cableDesString, String customLoss) {
        // If no sprite is still selected the new values are dropped and nothing is saved.
        if (selectionRectVisibility) {
            if (selectedSprite != null) {
                selectedSprite.description=deviceDescription;
                selectedSprite.imageUrl=imageUrl;
                selectedSprite.calculatedLoss = calculatedLoss;

                selectedSprite.cableDesString=cableDesString;
                selectedSprite.customLoss = customLoss;

                // Saving the data
                DrawingActivity.saveDrawingData();
            }
        }
    }

    //Modify device image url
    public static void modifyDeviceImgURL(String deviceImgURL){
        // Same guard as modifyDeviceDescription: without a visible selection the URL is not stored
        // and nothing is saved.
        if (selectionRectVisibility) {
            if (selectedSprite != null) {
                selectedSprite.imageUrl=deviceImgURL;

                // Saving the data
                DrawingActivity.saveDrawingData();
            }
        }
    }

    public static void saveJunction(){
        DrawingActivity.saveDrawingData();// Saving the data
    }

    public static List<GameSprite> saveDrawingView(){
        // Returns the live list, so callers see and can change the view's actual sprites.
        return sprites;
    }

    //capture drawing view as a high resolution screenshot
    public Bitmap captureScreenShot(){
        // Target pixel size for the shorter side of the capture.
        float hdImageWidth=1500.0f;
        //scale relative to the shorter side
        float maxWidth=getWidth();
        if(maxWidth>getHeight()){maxWidth=getHeight();}
        // Example: a 1080 x 1920 view gives 1500 / 1080 ≈ 1.389, so a 1500 x 2666 bitmap.
        float hdBitmapRatio=hdImageWidth/maxWidth;
        int w=(int)(getWidth()*hdBitmapRatio);
        int h=(int)(getHeight()*hdBitmapRatio);
        // RGB_565 has no alpha and uses 2 bytes per pixel, which is why the background is painted
        // white first.
        Bitmap b1= Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(b1);
        float sf=hdBitmapRatio;
        // Both the pan and the zoom are multiplied by the ratio, so the bitmap frames exactly what
        // is on screen, only enlarged.
        canvas.translate(panx*sf,pany*sf);
        canvas.scale(scaleFactor*sf, scaleFactor*sf);
        canvas.drawColor(Color.WHITE);
        try {
            for (GameSprite sprite : sprites) {
                sprite.onDraw(canvas);
            }

        } catch (ConcurrentModificationException ex) {
            Log.e("GameView OnDraw",ex.toString());
        }
        // Selection overlays are included, so a capture taken while something is selected shows
        // the yellow marks.
        drawCircle(canvas, x, y, selectionCircleVisibility);
        drawSelectionRect(canvas, selectionRectVisibility);
        drawOrigin(canvas);
        // Add app logo and app branding on the drawn bitmap
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.dark_grey_text));
        // Dividing by scaleFactor cancels the zoom in the canvas matrix, leaving the text size
        // scaled only by the capture ratio.
        textPaint.setTextSize((getResources().getDimension(R.dimen.text_size_large)/scaleFactor));
        int boundx=0,boundy=0;
        // Logo and title are drawn only on API 18 and above; older devices get the drawing alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // After translate and scale the clip bounds are in drawing units, so left and top give
            // the visible top-left corner in the coordinates used for drawing.
            Rect bound=canvas.getClipBounds();
            boundx=bound.left;
            boundy=bound.top;
            Log.d("GameView","boundx"+boundx+", boundy"+boundy);
            // Example: at zoom 0.5 a logo dimension D becomes 2D drawing units, which the 0.5 zoom
            // turns back into D times the capture ratio in pixels.
            int logoSizeDp=(int)(getResources().getDimension(R.dimen.screenshot_logo)/scaleFactor);
            Bitmap logoBtn = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            // The target starts 10 units in from the corner and ends at logoSizeDp, so the logo is
            // logoSizeDp - 10 units wide.
            canvas.drawBitmap(logoBtn,
                    new Rect(0, 0, logoBtn.getWidth(), logoBtn.getHeight()),
                    new Rect(boundx+10, boundy+10, boundx + logoSizeDp, boundy + logoSizeDp), p);
            int logoTxtMargin=20;
            int logoTextX=boundx + logoSizeDp+logoTxtMargin;
            // Text baseline sits at the logo's bottom edge raised by a margin that is also divided
            // by the zoom.
            int logoTextY=boundy + logoSizeDp-(int)(logoTxtMargin/scaleFactor);
            canvas.drawText(DrawingActivity.title,logoTextX, logoTextY, textPaint);
        }
        return b1;
    }

    //prevent duplicated terminal connections
    private boolean checkForDuplicateTerminalCons(int pos_con2, GameSprite connection_sprite2) {
        // Linking a sprite to itself is rejected as a duplicate.
        if(selectedSprite.equals(connection_sprite2)){
            return true;
        }
        // terminals and connectionSpriteList are read by the same index, so each pair is one
        // stored link with its target sprite and terminal.
        for (GameSprite zrSprite :sprites){
            List<Integer> zrTerminals=zrSprite.terminals;
            int index=0;
            //checking the connection list
            for(GameSprite connectZrSprite: zrSprite.connectionSpriteList){
                // Null entries left by deletions are skipped, but index still advances to keep the
                // two lists aligned.
                if(connectZrSprite!=null && zrTerminals.get(index)!=null){
                    // Stored terminals count from 0 while pos_con2 counts from 1, so a stored 2
                    // clashes with pos_con2 3 on the same target sprite.
                    int terminalNumber=zrTerminals.get(index)+1;
                    if(terminalNumber==pos_con2){
                        if(connectZrSprite.equals(connection_sprite2)){
                            Log.d("test"+connectZrSprite.heading,pos_con2+"=="+zrTerminals.get(index));
                            return true;
                        }
                    }
                }
                index++;
            }
        }
        return false;
    }

    /**
     * Moves the view in fixed 5-pixel steps by direction only, ignoring how far the finger moved;
     * getX and getY read the first pointer.
     */
    private void panListener(MotionEvent event) {
        // A previous x of 0 is taken as no earlier sample, so the first event only records the
        // position.
        if (prevX != 0) {
            // Example: prevX 300 and new x 304 differ by 4, more than 1, so panx grows by 5; a
            // change of 1 or less leaves it alone.
            if ((Math.abs(event.getX()) - Math.abs(prevX)) > 1 || Math.abs(prevX) - Math.abs(event.getX()) > 1) {
                if (event.getX() > prevX) {
                    panx += 5;
                } else if (event.getX() < prevX) {
                    panx -= 5;
                }
            }
            if ((Math.abs(event.getY()) - Math.abs(prevY)) > 1 || Math.abs(prevY) - Math.abs(event.getY()) > 1) {
                if (event.getY() > prevY) {
                    pany += 5;
                } else if (event.getY() < prevY) {
                    pany -= 5;
                }
            }
        }

        // Kept in static fields, so the next multi-touch event compares against this position.
        prevX = event.getX();
        prevY = event.getY();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous scale event, so multiplying builds
            // up the total zoom.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(GameView.MIN_ZOOM, Math.min(scaleFactor, GameView.MAX_ZOOM));
            // Records the pinch focus point in view coordinates; the zoom itself is applied about
            // the panned drawing origin in onDraw.
            xCenter = detector.getFocusX();
            yCenter = detector.getFocusY();
            invalidate();
            return true;
        }
    }
}
