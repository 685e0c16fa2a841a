/*
 * An Android screen that edits a fiber network drawing shown in AdvDesignView, loads a design from
 * the server or from unsaved local preferences, computes signal levels along its connections, and
 * saves it back in three chained requests. Loading runs requestDevices, then devicesResponse, then
 * requestSpriteData, then responseSpriteData, then requestConnectionData, then
 * responseConnectionData. Saving runs saveDesignNameAndDes, then responseSaveDeignNameAndDes and
 * saveDrawingData(false), then requestSaveSpriteData, then responseSaveSpriteData, then
 * requestSaveConnectionData, then responseSaveConnectionData, with each public static response
 * method starting the next step. The signal calculation walks connections forward from every
 * sprite whose device id is "-999". The reverse walk from the selected sprite sums losses so that
 * a wanted output level can be turned into a transmitter input. Nearly all state is held in static
 * fields that the static response methods and the drawing view share.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.NetworkDesignList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static fields keep their values between instances, and onCreate overwrites activity and context
 * with the newest instance, so any field that onCreate does not reset carries over from the
 * previous design.
 */
public class AdvancedNetworkDesign extends AppCompatActivity
{
    /**
     * The latest created instance, used by the static methods for toasts, dialogs, the loading
     * popup, preferences and requests.
     */
    static Activity activity;
    static Context context;

    /**
     * Server id of the design being edited; a negative value skips server loading in onCreate, and
     * a stored value of 0 marks a design never created on the server.
     */
    public static long nId;
    /**
     * Null makes the action bar show the default network design string; onCreate resets it because
     * the static value would otherwise survive from a previous design.
     */
    static String title;
    static int orgId;
    static String orgName = "";
    static String designDes = "";

    RelativeLayout layout;
    /**
     * Colour values from the fiber_colors_array resource; device records carry indexes into this
     * array, and index 0 is the starting colour for every new terminal line.
     */
    public static int[] fiberColors;

    public static float textsizemed,textsizesmall;


    static ActionBar actionBar;
    /**
     * False makes the next save create a design through SetNDAdetails; the reply then supplies nId
     * and flips this to true, so later saves go through UpdateNDAdetails.
     */
    static boolean isEditMode;
    /**
     * Set by addDevices and calculateSignalStrength and cleared by parseConnectionData and
     * deleteLocalData; onBackPressed warns about unsaved changes only while it is true.
     */
    static boolean userEdited;


    static AdvDesignView gameView;
    ImageButton addDetail;
    ImageButton deleteDrawing;
    CheckBox editDrawing,lockUnlockBtn;
    ImageButton resetView;

    AlertDialog alertDialog = null;

    /**
     * One '#'-separated record per available device: field 0 is the id, 1 the name, 5 the
     * description and the optional field 6 the output type.
     */
    static List<String> deviceDetailsList;

    /**
     * The raw device list reply, passed on unchanged to the add devices screen.
     */
    static String deviceDetailsListString = "";


    /**
     * Serialised design built by saveDrawingData: drawingdata holds one '!'-separated record per
     * sprite, and connectionData one '!'-separated block per sprite with '@' between its
     * terminals.
     */
    static String drawingdata;
    static String connectionData;
    static String detailedConnectionData;

    /**
     * True when restored local data has design id 0, so the save dialog pre-fills the name and
     * description even though the design is not in edit mode.
     */
    static boolean firstTimeSaveFailed;

    public static boolean dontShowLineDesDialogueAutomatically;

    /**
     * Loss per kilometre of line, replaced by oneTimeSettingsResponse; for example, a 5 km line at
     * the default 0.2 gives a line loss of 1.0.
     */
    static float lossPerKm = 0.2f;

    /**
     * Running total built by getReverseOrderedList and addParentSprites, then added to the wanted
     * power in setNewInputToTransmitter.
     */
    static float totalReverseLoss;
    static ArrayList<AdvDesignSprite> orderedDeviceList;
    static ArrayList<AdvDesignSprite> reverseOrderedDeviceList;
    /**
     * Set when any sprite on the reverse path has devOutType 1; while set,
     * setNewInputToTransmitter refuses to change the transmitter input.
     */
    static boolean containsFixedOutDevice;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_advanced_network_design);

        activity = this;
        context = this;
        title = null;

        // Fresh lists each time, because the static lists may still hold a previous design's
        // devices.
        deviceDetailsList = new ArrayList<>();

        orderedDeviceList = new ArrayList<>();
        reverseOrderedDeviceList = new ArrayList<>();


        Bundle bundle = getIntent().getExtras();
        // Each extra is optional; a key that is missing leaves the static value from a previous
        // instance in place.
        if(bundle.containsKey("isEditMode")) { isEditMode = bundle.getBoolean("isEditMode",false);}

        if(bundle.containsKey("title")) {title = bundle.getString("title",null);}
        if(bundle.containsKey("nId")) {nId = bundle.getLong("nId");}
        if(bundle.containsKey("orgId"))
        { orgId = bundle.getInt("orgId");}
        if(bundle.containsKey("orgName"))
        { orgName = bundle.getString("orgName");}
        if(bundle.containsKey("des"))
        { designDes = bundle.getString("des");}


        gameView = findViewById(R.id.drawing_area);
        layout = findViewById(R.id.drawinglayout);


        editDrawing = findViewById(R.id.editDrawing);
        editDrawing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                // While the view is locked, the box is forced back to unchecked and the unlock
                // hint is shown instead of switching edit mode.
                if(!AdvDesignView.isLocked)
                {
                    AdvDesignView.toggleEdit(isChecked);
                }
                else
                {
                    editDrawing.setChecked(false);
                    showUnlockToast();
                }
            }
        });


        lockUnlockBtn = findViewById(R.id.lockUnlockbtn);
        lockUnlockBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                // Redrawing the menu makes onCreateOptionsMenu run again, so the add and save
                // items are shown or hidden to match the new lock state.
                AdvDesignView.toggleLock(isChecked);
                supportInvalidateOptionsMenu();

            }
        });


        deleteDrawing = findViewById(R.id.deleteDrawing);
        deleteDrawing.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                // allowAccess shows its own denial toast, so nothing else is needed when it
                // returns false.
                if(allowAccess())
                {
                    AdvDesignView.confirmDeleteBox();
                }
            }
        });

        resetView = findViewById(R.id.resetViewBtn);
        resetView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                AdvDesignView.resetView();
            }
        });

        addDetail = findViewById(R.id.addDetail);
        addDetail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                // With a selection rectangle shown, the detail is attached to the selected device;
                // otherwise it goes to a terminal.
                if(AdvDesignView.selectionRectVisibility)
                {
                    AdvDesignView.addDetailToDevice();
                }
                else
                {
                    AdvDesignView.addDetailToTerminal(false);
                }
            }
        });



        textsizemed = getResources().getDimension(R.dimen.text_size_medium);
        textsizesmall = getResources().getDimension(R.dimen.text_size_small);


        // Loaded before any device is created, because addDevices and createTransmitter index into
        // this array.
        fiberColors  = getResources().getIntArray(R.array.fiber_colors_array);

        // When unsaved local data is found, it is drawn here and the server loading below is
        // skipped, so the local copy is not mixed with the server copy.
        boolean foundUnsavedData = localLoad();

        if(nId >= 0 && !foundUnsavedData)
        {
            requestOneTimeSettings();  //loss/km
            requestDevices();  //load devices available for this organisation
        }


        // Every visit starts with the drawing unlocked.
        AdvDesignView.toggleLock(false);



        // getSupportActionBar returns null when the theme has no action bar, and that case is
        // caught here.
        try
        {
            actionBar = getSupportActionBar();
            if(title != null)
            {actionBar.setTitle(title);}
            else
            {actionBar.setTitle(getResources().getString(R.string.network_design));}

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.clusterrouteicon);

        }
        catch (NullPointerException e){e.printStackTrace();}


    }



    /**
     * Parses a '#'-separated record: field 0 device id, 1 name, 2 device code, 3 comma list of
     * colour indexes, 4 comma list of terminal names, 5 value kept in heading, and an optional
     * field 6 output type. For example, "12#Splitter#521#0,3,4#in,a,b#desc" gives a device with
     * three terminals in colours fiberColors[0], [3] and [4].
     */
    public static void addDevices(String fullData)
    {
        userEdited = true;
        String[] sep = fullData.split("#");
        int deviceCode = Integer.parseInt(sep[2]);
        int deviceIcon = getBitmapForCode(deviceCode);
        String deviceName = sep[1];


        // One terminal per colour index; an index outside fiberColors throws
        // ArrayIndexOutOfBoundsException.
        String[] fiberColorIndex = sep[3].split(","); //colorIndex

        // These arrays fill the argument positions that parseLoadedData uses for line distances,
        // line descriptions and line colours, so each new terminal starts at 0 km, with an empty
        // description and colour fiberColors[0].
        float[] terminalLosses = new float[fiberColorIndex.length];
        String[] terminalNames = new String[fiberColorIndex.length];
        int[] baseColors = new int[fiberColorIndex.length];
        int[] colors = new int[fiberColorIndex.length];


        for(int i=0;i<fiberColorIndex.length;i++)
        {
            colors[i] = fiberColors[Integer.parseInt(fiberColorIndex[i])];
            terminalLosses[i] = 0;
            terminalNames[i] = "";
            baseColors[i] = fiberColors[0];
        }


        String[] tmpTerminalNames = sep[4].split(",");  //sep[4] = terminal names/tags

        Calendar calendar = Calendar.getInstance();
        // The current time in milliseconds serves as the sprite's unique id.
        String uniqueId = String.valueOf(calendar.getTimeInMillis());

        String devId = "";
        String heading = "";
        int devOutType = 0;


        // A record with fewer than six fields leaves the device id and heading empty and uses
        // output type 0.
        if(sep.length >= 6)
        {
            devId = sep[0];
            heading = sep[5];
            devOutType = sep.length > 6 ? Integer.parseInt(sep[6]) : 0;  //devOutType
        }

        // The value held in heading goes into the same argument position where parseLoadedData
        // passes the device description, which matches field 5 that getDeviceNameAndLoss reads as
        // the description. New devices appear at 200,100.
        gameView.addSprites(deviceIcon,colors,tmpTerminalNames,deviceName,200,100,deviceCode,"",heading,"","",devId,uniqueId,terminalLosses,terminalNames,baseColors,devOutType);

    }


    /**
     * Builds the "First Input" transmitter: device code 550, a single terminal named "o/p" in
     * colour fiberColors[0], device id "-999" and fixed output type 1. Every forward signal walk
     * starts from a sprite with that id. It is called when the server holds no devices for the
     * design or refuses to send them.
     */
    private static void createTransmitter()
    {
        //add a first input transmitter
        int deviceIcon = getBitmapForCode(550);

        String[] fiberIds = "0".split(",");
        float[] terminalLosses = new float[fiberIds.length];
        String[] terminalNames = new String[fiberIds.length];
        int[] baseColors = new int[fiberIds.length];
        int[] colors = new int[fiberIds.length];

        for(int i=0;i<fiberIds.length;i++)
        {
            colors[i] = fiberColors[Integer.parseInt(fiberIds[i])]; //define color
            terminalLosses[i] = 0;
            terminalNames[i] = "";
            baseColors[i] = fiberColors[0];
        }

        String[] tmpTerminalNames = "o/p".split(",");

        Calendar calendar = Calendar.getInstance();
        String uniqueId = String.valueOf(calendar.getTimeInMillis());

        String devId = "-999";
        String lossString = "0";
        int devOutType = 1; //fixed output

        gameView.addSprites(deviceIcon, colors, tmpTerminalNames, "First Input", 300, 150, 550, "", lossString, "", "", devId, uniqueId, terminalLosses, terminalNames, baseColors,devOutType);

    }


    /**
     * Serialises every sprite returned by AdvDesignView.saveDrawingView. A sprite's id is its
     * position in that list, and connections refer to targets by that position, so
     * parseConnectionData must resolve them against sprites loaded in the same order. With
     * showToast false the upload chain starts; with true only the strings are built, as
     * responseSaveDeignNameAndDes does before storing them locally. It always returns true.
     */
    public static boolean saveDrawingData(boolean showToast)
    {
        List<AdvDesignSprite> tmpSprites = AdvDesignView.saveDrawingView();

        int spriteId = 0;

        if(tmpSprites != null)
        {
            // Cleared so the strings are rebuilt from scratch instead of being appended to a
            // previous save.
            drawingdata = null;
            connectionData = null;
            detailedConnectionData = null;

            for(AdvDesignSprite tmpSprite : tmpSprites)
            {
                int code = tmpSprite.code;
                int x = tmpSprite.x;
                int y = tmpSprite.y;

                List<AdvDesignSprite> tmpConnectedSpritesList = tmpSprite.connectionSpriteList;
                List<Integer> tmpConnectedSpritesFiberTerminalsList = tmpSprite.terminals;

                List<Integer> colors = tmpSprite.colors;
                List<String> terminalNames = tmpSprite.terminalNames;

                String heading = tmpSprite.heading;
                String des = tmpSprite.description;
                String lossString = tmpSprite.lossString;
                String calculatedLoss = tmpSprite.calculatedLoss;

                String cableDesString = tmpSprite.cableDesString;

                String devId = tmpSprite.deviceId;
                String uniqueId = tmpSprite.uniqueId;



                String clrStr = null;
                String termStr = null;
                String lineDistString = null;
                String lineDesString = null;
                String lineColorString = null;


                // Builds comma lists with one entry per terminal, for both the terminal data and
                // the line data.
                for(int i=0;i<tmpSprite.size;i++)
                {
                    if(clrStr == null)
                    {
                        clrStr = colors.get(i) + "";

                        // An empty name is written as a space because split(",") drops trailing
                        // empty strings: names A, empty, empty become "A, , ", which splits back
                        // into three entries, whereas "A,," would give only one.
                        if(terminalNames.get(i) == null || terminalNames.get(i).equals(""))
                        {termStr = " ";}
                        else
                        {termStr = terminalNames.get(i);}
                    }
                    else
                    {
                        clrStr += "," + colors.get(i);

                        if(terminalNames.get(i) == null || terminalNames.get(i).equals(""))
                        {termStr += ", ";}
                        else
                        {termStr += "," + terminalNames.get(i);}
                    }


                    //terminal line details
                    if(lineDistString == null)
                    {
                        // The line distance, description and colour lists stay parallel to the
                        // terminal lists, index for index.
                        lineDistString = String.valueOf(tmpSprite.terminalLineDist.get(i));
                        lineDesString = tmpSprite.terminalLineDes.get(i);
                        lineColorString = String.valueOf(tmpSprite.terminalLineColor.get(i));
                    }
                    else
                    {
                        lineDistString += "," + String.valueOf(tmpSprite.terminalLineDist.get(i));
                        lineDesString += "," + tmpSprite.terminalLineDes.get(i);
                        lineColorString += "," + String.valueOf(tmpSprite.terminalLineColor.get(i));
                    }
                }





                // Fields by position: 0 id, 1 code, 2 x, 3 y, 4 colours, 5 terminal names, 6
                // heading, 7 description, 8 loss string, 9 calculated loss, 10 cable description,
                // 11 device id, 12 unique id, 13 line distances, 14 line descriptions, 15 line
                // colours. The final "dummy" keeps split("@") from dropping empty trailing fields,
                // so index 15 always exists when the record is read back.
                if(drawingdata == null)
                {drawingdata = spriteId + "@" + code + "@" +  x + "@" + y + "@" + clrStr + "@" + termStr +"@" + heading + "@"  + des + "@" + lossString + "@" + calculatedLoss + "@" + cableDesString + "@" +devId + "@" + uniqueId + "@" + lineDistString + "@" + lineDesString + "@" + lineColorString + "@" + "dummy";}
                else
                {drawingdata += "!" + spriteId + "@" + code + "@" +  x + "@" + y + "@" + clrStr +  "@" + termStr +"@" + heading + "@" + des + "@" + lossString + "@" + calculatedLoss + "@" + cableDesString + "@" +devId + "@" + uniqueId + "@" + lineDistString + "@" + lineDesString + "@" + lineColorString + "@" + "dummy";}






                //connected sprites
                String connectionSpritesData = null;


                int terminal = 0;

                // Connections are written in terminal order. An unconnected terminal writes
                // "null,null", so when sprite 0 links terminal 0 to terminal 0 of sprite 2 and
                // leaves terminal 1 free, the result is "0,2,0@0,null,null".
                for (AdvDesignSprite targetSprite : tmpConnectedSpritesList)
                {
                    if (targetSprite != null && tmpConnectedSpritesFiberTerminalsList.get(terminal) != null)
                    {
                        // The target is stored by its index in the saved list, not by any id of
                        // its own.
                        int targetSpriteId = tmpSprites.indexOf(targetSprite);
                        int targetSpriteTerminal = tmpConnectedSpritesFiberTerminalsList.get(terminal);
                        setUidForConnections(spriteId, targetSpriteId, tmpSprite, targetSprite, terminal, targetSpriteTerminal);


                        if (connectionSpritesData == null)
                        {
                            connectionSpritesData = spriteId + "," + targetSpriteId + "," + targetSpriteTerminal;
                        } else
                        {
                            connectionSpritesData += "@" + spriteId + "," + targetSpriteId + "," + targetSpriteTerminal;
                        }

                    }
                    else
                    {
                        if(connectionSpritesData == null)
                        {
                            connectionSpritesData = spriteId + "," + "null" + "," + "null";

                        }
                        else
                        {
                            connectionSpritesData += "@" + spriteId + "," + "null" + "," + "null";
                        }

                    }

                    // Counts every entry, null or not, so it stays aligned with the matching index
                    // in terminals.
                    terminal++;

                }


                if(connectionData == null)
                {connectionData = connectionSpritesData;}
                else
                {connectionData += "!" + connectionSpritesData;}


                spriteId++;
            }




            // Only the non-toast call starts the upload; the device request's reply then leads on
            // to the connection upload.
            if(!showToast)
            {requestSaveSpriteData();}
        }



        return true;
    }



    /**
     * Appends one '@'-separated entry
     * "source,target,0,0,sourceTerminal,targetTerminal,sourceColour,targetColour,sourceDeviceId,targetDeviceId"
     * to detailedConnectionData, reading each colour from the terminal used on that side.
     */
    private static void setUidForConnections(int drawingSpriteId, int targetSpriteId, AdvDesignSprite drawingSprite, AdvDesignSprite targetSprite, int term, int targetTerm)
    {
        String drawingDeviceId = drawingSprite.deviceId;
        String targetDeviceId =  targetSprite.deviceId;

        int drawingSpriteTerminalColor = drawingSprite.colors.get(term);
        int targetSpriteTerminalColor = targetSprite.colors.get(targetTerm);

        String str = drawingSpriteId + "," + targetSpriteId + "," + "0"+","+"0"+","+term+","+targetTerm+","+drawingSpriteTerminalColor+","+targetSpriteTerminalColor+","+drawingDeviceId+","+targetDeviceId;

        if(detailedConnectionData == null)
        {detailedConnectionData = str;}
        else
        {detailedConnectionData += "@"+ str;}

        Log.d("DetailedConnection", detailedConnectionData);

    }




    /**
     * Rebuilds orderedDeviceList by a depth-first walk from each sprite with device id "-999", so
     * a sprite appears right after the first sprite that reaches it. Sprites that cannot be
     * reached from any transmitter are left out.
     */
    private static ArrayList<AdvDesignSprite> getOrderedList()
    {
        orderedDeviceList = new ArrayList<>();

        for(AdvDesignSprite sprite : AdvDesignView.sprites)
        {
            if(sprite.deviceId.equals("-999"))
            {
                orderedDeviceList.add(sprite);
                Log.d("calculateSignalStrength", "Add " + sprite.heading);
                addRelatedSprites(sprite);
            }
        }



        return orderedDeviceList;
    }

    /**
     * Adds the targets of each connection in terminal order and recurses into each one. The
     * contains check keeps every sprite in the list once and stops loops in cyclic drawings.
     */
    private static void addRelatedSprites(AdvDesignSprite sprite)
    {
        if(sprite.connectionSpriteList != null)
        {
            int nullCount = 0;
            int nullCountMax = sprite.connectionSpriteList.size();

            for(AdvDesignSprite con : sprite.connectionSpriteList)
            {
                if(con != null)
                {
                    if (!orderedDeviceList.contains(con))
                    {
                        orderedDeviceList.add(con);
                        Log.d("calculateSignalStrength", "Add " + con.heading);
                        addRelatedSprites(con);
                    }
                }
                else
                {
                    // The count reaches the list size only when every entry is null.
                    nullCount++;
                    if(nullCount >= nullCountMax) //all fiber out to null
                    {return;}
                }
            }
        }
    }






    /**
     * Walks upward from the selected sprite, summing the loss from that sprite's chosen terminal
     * and from every parent on the way. Each call resets the total, the flag and the list, and it
     * returns an empty list when nothing is selected.
     */
    public static ArrayList<AdvDesignSprite> getReverseOrderedList(int terminal)
    {
        totalReverseLoss = 0;
        containsFixedOutDevice = false;
        reverseOrderedDeviceList = new ArrayList<>();

        if(AdvDesignView.selectedSprite != null)
        {
            if(AdvDesignView.selectedSprite.devOutType == 1)
            {containsFixedOutDevice = true;}

            reverseOrderedDeviceList.add(AdvDesignView.selectedSprite);
            Log.d("Rev cal SignalStrength", "Add" + AdvDesignView.selectedSprite.heading);
            // The terminal argument indexes the comma-separated loss list directly; with
            // lossString "3.5,7.2" and terminal 1, 7.2 is added.
            float deviceLoss = Float.parseFloat(AdvDesignView.selectedSprite.lossString.split(",")[terminal]);
            totalReverseLoss += deviceLoss;
            addParentSprites(AdvDesignView.selectedSprite);
        }



        return reverseOrderedDeviceList;
    }

    /**
     * Scans all sprites for parents, meaning sprites whose connection list contains this sprite
     * and that are not already collected, adds their losses and recurses upward. Because indexOf
     * finds the first match, a parent that feeds this sprite on two terminals is counted through
     * the lower one.
     */
    private static void addParentSprites(AdvDesignSprite sprite)
    {
        if(sprite != null)
        {
            for (AdvDesignSprite sprt : AdvDesignView.sprites)
            {
                if(sprt.connectionSpriteList.contains(sprite) && !reverseOrderedDeviceList.contains(sprt))
                {
                    int spriteTerminalIndex = sprt.connectionSpriteList.indexOf(sprite);

                    // A parent feeding through terminal n (n > 0) adds its own loss entry n-1 plus
                    // the line loss; for example, terminal 2, lossString "3.6,3.6,7.2" and 4 km at
                    // 0.2 give 3.6 + 0.8 = 4.4.
                    if(spriteTerminalIndex > 0)
                    {
                        if(sprt.devOutType == 1)
                        {containsFixedOutDevice = true;}

                        String[] tmonsLossStr = sprt.lossString.split(",");
                        float lineLoss = sprt.terminalLineDist.get(spriteTerminalIndex) * lossPerKm;
                        float inputToSplitter = Float.parseFloat(tmonsLossStr[spriteTerminalIndex-1]);
                        totalReverseLoss += inputToSplitter + lineLoss;
                    }
                    else    //if fiber terminal index = 0 then
                    {
                        // Through terminal 0, only a "-999" transmitter adds anything, and only
                        // its line loss.
                        if(sprt.deviceId.equals("-999"))
                        {
                            float lineLoss  = sprt.terminalLineDist.get(spriteTerminalIndex) * lossPerKm;
                            totalReverseLoss += lineLoss;
                        }
                    }
                    reverseOrderedDeviceList.add(sprt);
                    Log.d("Rev cal SignalStrength", "Add" + sprt.heading +" totalLoss="+totalReverseLoss);
                    addParentSprites(sprt);
                }
            }
        }
    }




    /**
     * Meant to follow getReverseOrderedList: it sets every "-999" transmitter's input to the
     * wanted power plus the accumulated reverse loss, then recalculates the whole drawing. For
     * example, a wanted -20 with 15.4 of loss gives an input of -4.6.
     */
    public static void setNewInputToTransmitter(float transmitPower)
    {
        if(!containsFixedOutDevice)
        {
            for (AdvDesignSprite sprite : AdvDesignView.sprites)
            {
                if(sprite.deviceId.equals("-999"))
                {
                    // The full recalculation runs once for each transmitter found.
                    sprite.input = (transmitPower + totalReverseLoss);
                    sprite.setCalculatedLossValues();
                    calculateSignalStrength();
                }
            }
        }
        else
        {Toast.makeText(context, context.getResources().getString(R.string.failed_calculation_if_fixedout_device_present), Toast.LENGTH_LONG).show();}
    }





    /**
     * Forward propagation. Unreached sprites get input 0 first; then, in walk order, each output
     * that feeds another sprite's terminal 0 sets that sprite's input to the output level minus
     * the line loss. Because of the walk order, a parent's level is set before its children are
     * read.
     */
    public static void calculateSignalStrength()
    {
        if(AdvDesignView.sprites != null)
        {
            userEdited = true;

            List<AdvDesignSprite> tmpList = getOrderedList();

            //First set all sprites other than in ordered list (which are not connected directly or indirectly to device-999) to 0 dbm

            for (AdvDesignSprite sprite : AdvDesignView.sprites)
            {
                // Sprites that no transmitter reaches would otherwise keep values from an earlier
                // calculation.
                if(!tmpList.contains(sprite) )
                {
                    sprite.input = 0;
                    sprite.setCalculatedLossValues();
                    Log.d("calculateSignalStrength", "No connections -" + sprite.heading);
                }
            }


            Log.d("calculateSignalStrength", "Sprites " + tmpList.size());

            int targetSpriteTerminal;
            int connectionCount;

            String calculatedLossString;


            for (AdvDesignSprite thisSprite : tmpList)
            {
                if(thisSprite.connectionSpriteList != null)
                {
                    connectionCount = 0; //needed for reusing same sprite in multiple terminal connections

                    for (AdvDesignSprite outSprite : thisSprite.connectionSpriteList)
                    {
                        // A null entry in terminals means the output is unconnected, and it is
                        // skipped.
                        if(thisSprite.terminals.get(connectionCount) != null)
                        {
                            targetSpriteTerminal = thisSprite.terminals.get(connectionCount);

                            Log.d("calculation", connectionCount + " of " + thisSprite.heading + " to " + targetSpriteTerminal + " of " + outSprite.heading );

                            if (targetSpriteTerminal == 0)     //calculate only for device input terminal
                            {

                                // Recomputed before reading, so calculatedLossArray reflects the
                                // input that the previous step may just have changed.
                                thisSprite.setCalculatedLossValues();

                                calculatedLossString = thisSprite.calculatedLossArray[connectionCount];
                                float lineDistance = thisSprite.terminalLineDist.get(connectionCount);
                                float lineLoss = lineDistance * lossPerKm;

                                Log.d("calculation", outSprite.heading + " set input as " + calculatedLossString + " (" + lineLoss + ") " + lineDistance + "Km");

                                // An empty calculated entry counts as 0 dBm.
                                if (calculatedLossString.isEmpty()) {calculatedLossString = "0";}

                                // For example, an output at "-3.5" over a 10 km line at 0.2 gives
                                // a child input of -5.5.
                                outSprite.input = (Float.parseFloat(calculatedLossString) - lineLoss);

                                outSprite.setCalculatedLossValues();
                            }
                        }
                        connectionCount++;
                    }
                }
            }
        }
    }



    /**
     * Dialog asking for the design name and description before saving. Cancel only closes it; Save
     * needs a non-empty name.
     */
    public void saveDesignDetailsDialogue()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedNetworkDesign.this);

        View dialogView = getLayoutInflater().inflate(R.layout.advanced_design_save, null);

        final EditText advDesignName = dialogView.findViewById(R.id.designnametxt);
        final EditText advDesignDes =  dialogView.findViewById(R.id.designdestxt);

        // A restored first save that failed also pre-fills the fields, so the user does not retype
        // the name.
        if(isEditMode || firstTimeSaveFailed)
        {
            advDesignName.setText(title);
            advDesignDes.setText(designDes);
        }


        EditTextFilter edf = new EditTextFilter();
        advDesignName.setFilters(edf.setCharFilter(50));
        advDesignDes.setFilters(edf.setCharFilter(400));




        final Button save = dialogView.findViewById(R.id.savebtn);
        save.setText(getResources().getText(R.string.ok));
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                title = advDesignName.getText().toString();
                designDes = advDesignDes.getText().toString();

                boolean validated = true;

                // An empty name shows an error and leaves the dialog open, although the static
                // title has already been overwritten.
                if (title.isEmpty())
                {
                    advDesignName.setError(getResources().getString(R.string.required));
                    validated = false;
                }

                if (validated)
                {
                    // When the paid version has expired, only a toast is shown, yet the dialog is
                    // still dismissed below.
                    if(!LoginActivity.isPaidVersionExpired)
                    {saveDesignNameAndDes();}
                    else
                    {Toast.makeText(context, getResources().getString((R.string.paidversion_expired_msg)), Toast.LENGTH_LONG).show();}

                    if (alertDialog != null) {alertDialog.dismiss();}
                }
            }
        });

        Button cancel = dialogView.findViewById(R.id.cancelbtn);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (alertDialog != null) {alertDialog.dismiss();}

            }
        });

        builder.setView(dialogView).setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends the name and description. New designs use SetNDAdetails without an id, and existing
     * ones use UpdateNDAdetails with ndaId. The request carries the tag
     * saveNetworkDesignNameAndDes for its reply.
     */
    private void saveDesignNameAndDes()
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        final String extension;

        if(!isEditMode)
        {extension =  "SetNDAdetails?orgId="+ orgId +"&name="+encodeParam(title)+"&description="+encodeParam(designDes)+"&loginId="+encodeParam(LoginActivity.userName);}
        else
        {extension =  "UpdateNDAdetails?orgId="+ orgId +"&ndaId="+nId+"&name="+encodeParam(title)+"&description="+encodeParam(designDes)+"&loginId="+encodeParam(LoginActivity.userName);}

        String url = MainActivity.ip+extension;
        // Values are already encoded, so any space left here can only come from the base address.
        url = url.replaceAll(" ","%20");
        Log.d("api_req",url);

        new RequestData(context).execute(url, "send", "saveNetworkDesignNameAndDes");

    }

    /**
     * String.valueOf turns null into the text "null". The '+' that URLEncoder produces for spaces
     * becomes %20, so "Main Line" is sent as "Main%20Line". The JVM always supports UTF-8, so the
     * fallback branch that returns the raw text is not reached in practice.
     */
    private static String encodeParam(Object value)
    {
        String text = String.valueOf(value);
        try
        {return URLEncoder.encode(text, "UTF-8").replace("+", "%20");}
        catch (UnsupportedEncodingException e)
        {return text;}
    }



    /**
     * A reply of "0" or an empty string is a failure. On a first save the reply must be the
     * numeric id, which becomes nId. Once nId is positive, the device upload starts.
     */
    public static void responseSaveDeignNameAndDes(String result)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!result.matches("0") && !result.isEmpty())
        {
            if(!isEditMode)
            {
                // Integer.parseInt throws NumberFormatException if a first save's reply is not
                // numeric.
                nId = Integer.parseInt(result);
                isEditMode = true;
                if(actionBar != null && !title.isEmpty())
                {
                    actionBar.setTitle(title);
                }
            }

            if(nId > 0)
            {
                saveDrawingData(false);
            }
        }
        else
        {
            // On failure the strings are rebuilt without uploading and kept in preferences, so
            // localLoad offers them next time.
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
            saveDrawingData(true);
            localsaveDevices(drawingdata);
        }
    }




    /**
     * Stores the unsaved design under the "saveddata" preferences. localLoad treats the presence
     * of designDialogueUnsaved as the sign that local data exists, and shows its text in the
     * restore prompt.
     */
    private static void localsaveDevices(String savedsprites)
    {
        final String extension = "SetNDAdvConnectionData?orgId="+orgId+"&ndaId="+nId+"&conData="+connectionData; //used only for URL
        String reqstting = MainActivity.ip + extension;
        String conData = String.valueOf(connectionData).replaceAll(" ", "%20");

        SimpleDateFormat dateFormat;
        Calendar calendar;
        // K is the 0-11 hour of the day, and month names follow the device's default locale.
        dateFormat = new SimpleDateFormat("dd MMM yy, K:mm a");
        calendar = Calendar.getInstance();

        String str = dateFormat.format(calendar.getTime());


        SharedPreferences.Editor editor = context.getSharedPreferences("saveddata", MODE_PRIVATE).edit();

        String savedDialogue = context.getResources().getString(R.string.found_unsaved_network_design) + " : " + title + "\n" + context.getResources().getString(R.string.modified_on) + " " + str;
        editor.putString("designDialogueUnsaved", savedDialogue);
        editor.putLong("designIdUnsaved", nId);
        editor.putInt("designOrgId", orgId);
        editor.putString("designNameUnsaved", title);
        editor.putString("designDesUnsaved", designDes);
        editor.putString("designDevices", savedsprites);
        editor.putString("designConnections", connectionData);
        // apply writes the changes in the background, without waiting.
        editor.apply();

    }


    /**
     * Removes every key that localsaveDevices writes, so localLoad finds nothing, and clears
     * userEdited so leaving the screen gives no warning.
     */
    private static void deleteLocalData()
    {
        userEdited = false;
        SharedPreferences.Editor editor = context.getSharedPreferences("saveddata", MODE_PRIVATE).edit();
        editor.remove("designDialogueUnsaved");
        editor.remove("designDevices");
        editor.remove("designConnections");

        editor.remove("designOrgId");
        editor.remove("designIdUnsaved");
        editor.remove("designNameUnsaved");
        editor.remove("designDesUnsaved");
        editor.apply();
    }



    private static void requestSaveSpriteData()
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // drawingdata is null when the drawing has no sprites, and encodeParam then sends the text
        // "null".
        final String extension = "SetNDAdvDeviceData?orgId="+orgId+"&ndaId="+nId+"&deviceData="+encodeParam(drawingdata)+"&loginId="+encodeParam(LoginActivity.userName); //used only for URL

        String reqstting = MainActivity.ip + extension;
        reqstting = reqstting.replaceAll(" ","%20");

        Log.d("api_req",reqstting);
        new RequestData(context).execute(reqstting,"send","saveNetworkDesignDevices");
    }



    /**
     * Only a successful device upload goes on to upload the connections; on failure the chain
     * stops with a toast.
     */
    public static void responseSaveSpriteData(String result)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(!result.matches("0") && !result.isEmpty())
        {
            requestSaveConnectionData();
        }
        else
        {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save_device_data), Toast.LENGTH_SHORT).show();
        }
    }



    private static void requestSaveConnectionData()
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Set to an empty string when no connection was recorded, since a null would be read as
        // the text "null".
        if(detailedConnectionData == null)
        {detailedConnectionData = "";}

        final String extension = "SetNDAdvConnectionData?orgId="+ orgId +"&ndaId="+nId+"&conData="+encodeParam(connectionData); //used only for URL

        String reqstting = MainActivity.ip + extension;
        reqstting = reqstting.replaceAll(" ","%20");

        Log.d("api_req",reqstting);
        new RequestData(context).execute(reqstting,"send","saveNetworkDesignConnections");
    }


    /**
     * Local unsaved data is deleted and the design list refreshed only after this last step
     * succeeds.
     */
    public static void responseSaveConnectionData(String result)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if(!result.matches("0") && !result.isEmpty())
        {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
            deleteLocalData();
            NetworkDesignList.requestAllNetworkDesigns();
        }
        else
        {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save_conection_data), Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * Restores a design that could not be saved, if one exists: the ids, the mode, the name and
     * the description, then the sprites and then the connections. Connections refer to sprites by
     * index, so the sprites must come first. It also reads the line-description preference in
     * every case, and shows the restore prompt when data was found.
     */
    private boolean localLoad() //load from mobile memory only if any unsaved data is found
    {
        SharedPreferences pref= getSharedPreferences("saveddata", MODE_PRIVATE);
        String savedData = pref.getString("designDevices", null);

        String connectionData = pref.getString("designConnections", null);

        String savedDialogue = pref.getString("designDialogueUnsaved", null);

        boolean foundLocalData;

        if(savedDialogue != null)
        {
            foundLocalData = true;

            //load data from mem

            orgId = pref.getInt("designOrgId", 0);
            // Id 0 means the design was never created on the server, so the next save must create
            // it.
            nId = pref.getLong("designIdUnsaved", 0);
            if(nId == 0)
            {
                isEditMode = false;
                firstTimeSaveFailed = true;
            }
            else
            {
                isEditMode = true;
                firstTimeSaveFailed = false;
            }
            // deviceDetailsList is still empty at this point, so parseLoadedData gives every
            // sprite except "-999" an empty name and description and output type 0.
            title = pref.getString("designNameUnsaved", null);
            designDes = pref.getString("designDesUnsaved", null);

            //sprites
            if(savedData != null) {parseLoadedData(savedData);}
            //connection data
            if(connectionData != null) {parseConnectionData(connectionData);}
        }
        else
        {foundLocalData = false;}


        Log.d("Unsaved design devices", "-" + savedData);
        Log.d("Unsaved design conn", "-" + connectionData);


        //default view
        dontShowLineDesDialogueAutomatically = pref.getBoolean("dontShowLineDes", false);


        // parseConnectionData has already cleared userEdited, so a restored design counts as
        // unchanged until it is edited.
        if(foundLocalData)
        {showAlert(getResources().getString(R.string.unsaved_network_design), savedDialogue);}

        return foundLocalData;
    }

    /**
     * Prompt for restored data; the title parameter hides the static design title inside this
     * method.
     */
    private void showAlert(String title, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Set the alert dialog title
        builder.setTitle(title);

        // Display a message on alert dialog
        builder.setMessage(msg);
        // Set a positive button and its click listener on alert dialog
        builder.setCancelable(true);
        builder.setPositiveButton(context.getResources().getString(R.string.save),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Saving requires a user type of 1 or lower; other users get only the
                        // access-denied toast.
                        if(LoginActivity.userType <= 1)
                        {
                            saveDesignDetailsDialogue();
                        }
                        else
                        {
                            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                        }
                    }});

        // Display a negative button on alert dialog
        builder.setNegativeButton(context.getResources().getString(R.string.discard),
                new DialogInterface.OnClickListener()
                {
                    // Discarding deletes the stored copy and closes the screen, so the design is
                    // not loaded again from the server either.
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteLocalData();
                        finish();
                        dialog.dismiss();
                    }});

        AlertDialog alert = builder.create();
        alert.show();
    }



    private static void requestSpriteData()
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        final String extension = "GetNDAdvDeviceData?orgId="+orgId+"&ndaId="+nId; //used only for URL

        String reqstting = MainActivity.ip + extension;
        reqstting = reqstting.replaceAll(" ","%20");

        Log.d("api_req",reqstting);
        new RequestData(context).execute(reqstting,"receive","AdvNetworkDesignDevices");
    }



    /**
     * Handles the reply with the design's devices. "0" or an empty string is a failure; the text
     * "null" means the design has no devices yet, so a transmitter is created. Any other reply is
     * parsed as sprite records, and the connections are then requested.
     */
    public static void responseSpriteData(String result)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(!result.matches("0") && !result.isEmpty())
        {
            if(!result.equals("null"))
            {
                // %20 is turned back into spaces before parsing.
                String newResult = result.replaceAll("%20"," ");
                try
                {parseLoadedData(newResult);}
                catch(Exception e)
                {Log.e("Response parse Sprite", e.toString());}


                requestConnectionData(); //in both cases
            }
            else
            {
                createTransmitter();
            }
        }
        else
        {
            // An empty reply counts as a connection failure and leaves the drawing untouched,
            // while "0" falls back to a lone transmitter.
            if(result.isEmpty())
            {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(context, context.getResources().getString(R.string.cant_get_devices), Toast.LENGTH_SHORT).show();
                createTransmitter();
            }
        }
    }


    private static void requestConnectionData()
    {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        final String extension = "GetNDAdvConnectionData?orgId="+orgId+"&ndaId="+nId; //used only for URL

        String reqstting = MainActivity.ip + extension;
        reqstting = reqstting.replaceAll(" ","%20");

        Log.d("api_req",reqstting);
        new RequestData(context).execute(reqstting,"receive","AdvNetworkDesignConnections");
    }




    /**
     * Same reply rules as responseSpriteData; "null" means no connections, and nothing is changed.
     */
    public static void responseConnectionData(String result)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(!result.matches("0") && !result.isEmpty())
        {
            if(!result.matches("null"))
            {
                String newResult2 = result.replaceAll("%20"," ");
                try
                {parseConnectionData(newResult2);}
                catch(Exception e)
                {Log.e("Response parse Con Data", e.toString());}
            }
        }
        else
        {
            if(result.isEmpty())
            {Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();}
            else
            {
                Toast.makeText(context, context.getResources().getString(R.string.cant_get_connections), Toast.LENGTH_SHORT).show();

            }
        }
    }



    /**
     * Rebuilds sprites from '!'-separated records with '@'-separated fields, in record order, so
     * their positions match the indexes used in connection data. It reads field 1 as the code, 2
     * and 3 as the position, 4 as colours, 5 as terminal names, 7, 9, 10, 11 and 12 as the strings
     * held in heading, des, lossString, deviceId and uniqueId, and 13 to 15 as the line lists.
     */
    private static void parseLoadedData(String serverData)
    {
        String spriteString[] = serverData.split("!"); //multiple sprites

        //create sprites

        for (int spriteStringIndex = 0; spriteStringIndex < spriteString.length; spriteStringIndex++)
        {
            String spriteDetails[] = spriteString[spriteStringIndex].split("@");

            // Parsed but only used to check that the field is numeric; the position in the record
            // list is what counts.
            int spriteId = Integer.parseInt(spriteDetails[0]);
            int deviceCode = Integer.parseInt(spriteDetails[1]);



            int cableIcon = getBitmapForCode(deviceCode);

            int x = Integer.parseInt(spriteDetails[2]);
            int y = Integer.parseInt(spriteDetails[3]);


            // These are stored colour values, not indexes, and the local array hides the static
            // fiberColors inside this method.
            String[] fiberColorString = spriteDetails[4].split(","); //fiber colors
            int[] fiberColors = new int[fiberColorString.length];
            for(int i=0;i<fiberColorString.length;i++)
            {
                fiberColors[i] = Integer.parseInt(fiberColorString[i]);
            }

            String[] tmonsString = spriteDetails[5].split(",");

            String heading = spriteDetails[7];
            String des = spriteDetails[9];
            String lossString = spriteDetails[10];
            String deviceId = spriteDetails[11];
            String uniqueId = spriteDetails[12];


            //get device name/des from stored list
            String devDes = "";


            // The name, description and output type come from the device list by device id, which
            // is why devicesResponse loads that list before requesting the sprites.
            String[] deviceNameAndDes = getDeviceNameAndLoss(deviceId);
            String devName = deviceNameAndDes[0];
            devDes = deviceNameAndDes[1];
            int devOutType = Integer.parseInt(deviceNameAndDes[2]);


            String[] terminalDist = spriteDetails[13].split(","); //terminalDist
            float[] terminalLineDist = new float[terminalDist.length];
            for(int j=0;j<terminalDist.length;j++)
            { terminalLineDist[j] = Float.parseFloat(terminalDist[j]); }

            String[] terminalDes = spriteDetails[14].split(","); //terminalDes

            String[] terminalColor = spriteDetails[15].split(","); //terminalColor

            // Sized by the number of colours; any terminal without a line-colour entry keeps 0.
            int[] terminalLineColor = new int[fiberColorString.length];
            for(int i=0;i<terminalColor.length;i++)
            {terminalLineColor[i] = Integer.parseInt(terminalColor[i]);}


            gameView.addSprites(cableIcon, fiberColors, tmonsString, devName, x, y, deviceCode, heading, devDes, des, lossString, deviceId, uniqueId, terminalLineDist, terminalDes, terminalLineColor,devOutType);

        }
    }



    /**
     * Restores links by writing each port's target and target terminal at the port's position in
     * the source sprite's lists. The source comes from the id in the entry, not from the block
     * index. "null" ports leave the existing slot as it is.
     */
    private static void parseConnectionData(String connectionData)
    {
        String spriteConnectionString[] = connectionData.split("!");

        for (int spriteIndex = 0; spriteIndex < spriteConnectionString.length; spriteIndex++)
        {
            //Format - sourceId,targetId,targetTerminal@sourceId,targetId,targetTerminal...
            String[] oPorts = spriteConnectionString[spriteIndex].split("@"); //splitting different port connections
            for (int outIndex = 0; outIndex < oPorts.length; outIndex++)
            {
                String[] connectionWires = oPorts[outIndex].split(",");

                int sourceSpriteId = Integer.parseInt(connectionWires[0]);

                if(connectionWires[1] != null && !connectionWires[1].matches("null") && connectionWires[2] != null && !connectionWires[2].matches("null"))
                {
                    int targetSpriteId = Integer.parseInt(connectionWires[1]);
                    int targetTerminal = Integer.parseInt(connectionWires[2]);

                    // Despite its name, this variable holds the target sprite looked up by
                    // targetSpriteId.
                    AdvDesignSprite sourceSprite = AdvDesignView.sprites.get(targetSpriteId);

                    try
                    {
                        // List.set needs the slot to exist already; a port beyond the list size
                        // throws, and that port is logged and skipped.
                        AdvDesignView.sprites.get(sourceSpriteId).connectionSpriteList.set(outIndex, sourceSprite);
                        AdvDesignView.sprites.get(sourceSpriteId).terminals.set(outIndex, targetTerminal);
                    }
                    catch(Exception e)
                    {e.printStackTrace();}

                }


            }
        }

        // A freshly loaded design counts as unchanged, so leaving it gives no warning.
        userEdited = false;
    }



    /**
     * Asks for the organisation's general settings without showing a loading popup, so its reply
     * handler dismisses none.
     */
    private void requestOneTimeSettings()
    {
        final String extension =  "GetGeneralLossVal?orgId="+ orgId; //used only for URL

        String url = MainActivity.ip+extension;

        Log.d("api_req",url);

        new RequestData(context).execute(url,"receive","AdvNetworkDesignOneTimeSettings");
    }

    //onetime settings for org
    public static void oneTimeSettingsResponse(String serverData)
    {
        //second field holds the loss per km
        if(!serverData.matches("0") && !serverData.isEmpty())
        {
            // Field 1 of the '#'-separated reply is the loss per km; an empty field keeps the
            // current value, which is 0.2 at first.
            String[] tmp = serverData.split("#");
            String str = tmp[1];

            if(!str.isEmpty())
            {lossPerKm = Float.parseFloat(str);}
        }
    }


    /**
     * The list is cleared first, so a repeated request does not add duplicate records.
     */
    private static void requestDevices()
    {
        //will load all available devices for this organisation
        deviceDetailsList.clear();
        deviceDetailsListString = "";
        MainActivity.loadingPopup.showLoadingPopUp(activity);

        String extension = "GetAllDevices?orgId="+orgId;

        String url = MainActivity.ip+extension;
        Log.d("api_req",url);

        new RequestData(context).execute(url,"receive","AdvNetworkDesignAllDevices");
    }


    public static void devicesResponse(String serverData)
    {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(!serverData.matches("0") && !serverData.isEmpty())
        {
            deviceDetailsListString = serverData;
            // Records are separated by "&&", and each one is split on '#' later.
            String[] tmpList = serverData.split("&&");
            for(int i=0; i<tmpList.length;i++)
            {deviceDetailsList.add(tmpList[i]);}


            // Sprites are requested only after the device list is filled, since parseLoadedData
            // looks up names in it; on failure the design is not loaded at all.
            requestSpriteData();
        }
        else
        {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns {name, description, outputType} for a device id. Output type "0" is the default and
     * "1" means fixed output. When several records match, the last one wins; with no match the
     * result is empty strings and "0". A matching record needs at least six fields.
     */
    private static String[] getDeviceNameAndLoss(String devId)
    {
        String devName = "";
        String devDes = "";
        String devOutType = "0"; //default variable for dynamic output

        // The transmitter id is never looked up in the list; it always gets "First Input", an
        // empty description and fixed output.
        if(devId.equals("-999"))
        {return new String[]{"First Input", "", "1"};} //1 - fixed out

        for(String devInfo : deviceDetailsList)
        {
            String[] tmp = devInfo.split("#");
            if(tmp[0].equals(devId))
            {
                devName = tmp[1];
                devDes = tmp[5];
                devOutType = tmp.length > 6 ? tmp[6] : "0";
            }
        }


        return new String[]{devName, devDes, devOutType};

    }



    /**
     * Returns true only when write permission is already granted. Otherwise it asks for it and
     * returns false, so this share attempt stops and the user must try again after granting it.
     */
    public static boolean checkPermission(int reqCode)
    {
        int result = ContextCompat.checkSelfPermission(context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            return false;
        }
    }


    /**
     * Writes the bitmap as a JPEG at quality 90 to NetworkMap/Images on external storage, naming
     * it after the app name plus a yyyyMMddHHmmss timestamp with the spaces removed. It returns
     * the absolute path, or null if any step throws.
     */
    private static String saveImageToSdCard(Bitmap imageToSave)
    {
        String dateAppend = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

        String saveFileName = context.getResources().getString(R.string.app_name)+dateAppend+".jpg";
        saveFileName = saveFileName.replaceAll(" ","");
        File appDir = new File(Environment.getExternalStorageDirectory() + File.separator + "NetworkMap" + File.separator  + "Images");
        if(!appDir.exists())
        {
            Log.d("FragmentHome","File does not exist");
            appDir.mkdirs();

            if(!appDir.exists()){Log.d("FragmentHome","File not created");}
        }
        File file = new File(appDir.getAbsolutePath() + File.separator + saveFileName);

        String savedImageURL = file.getAbsolutePath();
        try
        {
            FileOutputStream fOut = new FileOutputStream(file);

            imageToSave.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();
            // The bitmap is recycled after a successful write, so the caller must not draw it
            // again.
            imageToSave.recycle();
        }
        catch (Exception e)
        {
            Log.e("AdvNetworkDesign","saveImage " + e.toString());
            return null;
        }
        return savedImageURL;
    }



    /**
     * Asks the media scanner to index the file, so it shows up in the gallery.
     */
    private static void makeAvailableInGallery(String finalImageUrl)
    {
        //making image available in gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(finalImageUrl);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * Does nothing for an empty name. Otherwise it registers the file in MediaStore by its path
     * and opens the system chooser with an ACTION_SEND intent that carries the resulting image
     * URI.
     */
    public static void openShareImageDialog(String fileName)
    {
        Log.d("FragmentHome", fileName);
        if(!fileName.equals(""))
        {
            makeAvailableInGallery(fileName);
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA,fileName);
            Uri imageuri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, imageuri);
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
        }
    }






    @Override
    public void onBackPressed()
    {
        // With unsaved edits the user must choose between saving and leaving; otherwise the
        // default back behaviour runs.
        if(userEdited)
        {
            notifyAlert(getResources().getString(R.string.alert),getResources().getString(R.string.you_have_unsaved_changes));
        }
        else
        {super.onBackPressed();}
    }


    //alert to notify about unsaved changes
    private void notifyAlert(String title, String msg)
    {
        // Save applies the same lock and access checks as the save menu item before opening the
        // save dialog; Cancel closes the screen and drops the edits.
        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedNetworkDesign.context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Set the alert dialog title
        builder.setTitle(title);

        // Display a message on alert dialog
        builder.setMessage(msg);
        // Set a positive button and its click listener on alert dialog
        builder.setCancelable(true);
        builder.setPositiveButton(AdvancedNetworkDesign.context.getResources().getString(R.string.save),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(!AdvDesignView.isLocked)
                        {
                            if(allowAccess())
                            {saveDesignDetailsDialogue();}
                        }
                        else
                        {showUnlockToast();}
                    }});

        // Display a negative button on alert dialog
        builder.setNegativeButton(AdvancedNetworkDesign.context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish(); //finish parent activity
                        dialog.dismiss();
                    }});

        // Finally, make the alert dialog using builder
        AlertDialog dialog = builder.create();

        // Display the alert dialog on interface
        dialog.show();



    }



    /**
     * The addCables item is hidden in both states. A locked view also hides adding devices and
     * saving; an unlocked one hides help.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drawing, menu);




        if(AdvDesignView.isLocked)
        {
            menu.findItem(R.id.addCables).setVisible(false);
            menu.findItem(R.id.addDevices).setVisible(false);
            menu.findItem(R.id.saveDrawing).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.addCables).setVisible(false);
            menu.findItem(R.id.helpDrawing).setVisible(false);
        }


        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();


        switch(id)
        {
            case R.id.addDevices :
                if(!AdvDesignView.isLocked)
                {
                    if(allowAccess())
                    {
                        // The add screen receives the ids and the raw device list reply; the
                        // chosen device comes back through addDevices.
                        Intent addDevices = new Intent(this,AddAdvNetworkDesignItem.class);

                        addDevices.putExtra("nId",nId);
                        addDevices.putExtra("orgId",orgId);
                        addDevices.putExtra("orgName",orgName);

                        addDevices.putExtra("deviceListString", deviceDetailsListString);

                        startActivity(addDevices);
                    }
                }
                else
                {showUnlockToast();}
                return true;

            case R.id.helpDrawing :
                showHelp();
                return true;

            case R.id.saveDrawing :
            {
                if(!AdvDesignView.isLocked)
                {
                    if(allowAccess())
                    {saveDesignDetailsDialogue();}
                }
                else
                {showUnlockToast();}
            }
            return true;


            case R.id.shareBtn:

                // 25 is the request code passed to the permission request.
                if(checkPermission(25))
                {
                    try
                    {
                        // Capturing the whole drawing can run out of memory, and that error is
                        // only logged.
                        Bitmap b =  gameView.captureScreenShot();
                        String filePath = saveImageToSdCard(b);
                        if(filePath != null )
                        {openShareImageDialog(filePath);}
                    }
                    catch(OutOfMemoryError e)
                    {
                        Log.d("AdvNetworkDesign", e.toString());
                    }
                }
                return true;

            default:return super.onOptionsItemSelected(item);
        }


    }




    /**
     * Allowed only for a user type of 1 or lower while the paid version is not expired; otherwise
     * it shows the access-denied toast and returns false.
     */
    public boolean allowAccess()
    {
        boolean isAllowed = false;
        if(LoginActivity.userType <= 1 && !LoginActivity.isPaidVersionExpired)
        {
            isAllowed = true;
        }
        else
        {
            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }

        return isAllowed;
    }

    public static void showUnlockToast()
    {
        Toast.makeText(context, context.getResources().getString(R.string.unlock_view_to_make_changes), Toast.LENGTH_SHORT).show();
    }



    /**
     * Maps a device code to its drawable resource id. Codes 1 to 12 fall into five cable icons by
     * range, so code 9 gives eightpaircable. Codes 500 and up map one to one, and any other code
     * falls back to deviceorange_5, the same icon as code 552.
     */
    public static int getBitmapForCode(int code)
    {
        int deviceIcon = R.drawable.deviceorange_5;

        switch (code)
        {
            case 1:
            case 2: deviceIcon = R.drawable.twopaircable; break;

            case 3:
            case 4: deviceIcon = R.drawable.fourpaircable; break;

            case 5:
            case 6: deviceIcon = R.drawable.sixpaircable; break;

            case 7:
            case 8:
            case 9: deviceIcon = R.drawable.eightpaircable; break;

            case 10:
            case 11:
            case 12: deviceIcon = R.drawable.twelvepaircable; break;

            case 500: deviceIcon = R.drawable.deviceblue_3; break;
            case 501: deviceIcon = R.drawable.deviceblue_5; break;
            case 502: deviceIcon = R.drawable.deviceblue_7; break;
            case 503: deviceIcon = R.drawable.deviceblue_9; break;
            case 504: deviceIcon = R.drawable.deviceblue_13; break;
            case 505: deviceIcon = R.drawable.deviceblue_17; break;

            case 510: deviceIcon = R.drawable.devicegreen_3; break;
            case 511: deviceIcon = R.drawable.devicegreen_5; break;
            case 512: deviceIcon = R.drawable.devicegreen_7; break;
            case 513: deviceIcon = R.drawable.devicegreen_9; break;
            case 514: deviceIcon = R.drawable.devicegreen_13; break;
            case 515: deviceIcon = R.drawable.devicegreen_17; break;

            case 520: deviceIcon = R.drawable.devicesplitter_3; break;
            case 521: deviceIcon = R.drawable.devicesplitter_5; break;
            case 522: deviceIcon = R.drawable.devicesplitter_7; break;
            case 523: deviceIcon = R.drawable.devicesplitter_9; break;
            case 524: deviceIcon = R.drawable.devicesplitter_13; break;
            case 525: deviceIcon = R.drawable.devicesplitter_17; break;

            case 530: deviceIcon = R.drawable.devicepurple_3; break;
            case 531: deviceIcon = R.drawable.devicepurple_5; break;
            case 532: deviceIcon = R.drawable.devicepurple_7; break;
            case 533: deviceIcon = R.drawable.devicepurple_9; break;
            case 534: deviceIcon = R.drawable.devicepurple_13; break;
            case 535: deviceIcon = R.drawable.devicepurple_17; break;


            case 550: deviceIcon = R.drawable.deviceorange_2; break;
            case 551: deviceIcon = R.drawable.deviceorange_3; break;
            case 552: deviceIcon = R.drawable.deviceorange_5; break;


            //coupler device codes
            case 560: deviceIcon = R.drawable.devicecoupler_2; break;
            case 561: deviceIcon = R.drawable.devicecoupler_3; break;
            case 562: deviceIcon = R.drawable.devicecoupler_5; break;

            //patch cord codes
            case 570: deviceIcon = R.drawable.devicepatchcordblue; break;
            case 571: deviceIcon = R.drawable.devicepatchcordblue_5; break;
            case 572: deviceIcon = R.drawable.devicepatchcordgreen; break;
            case 573: deviceIcon = R.drawable.devicepatchcordgreen_5; break;

            case 580: deviceIcon = R.drawable.devicepigtail; break;
            case 581: deviceIcon = R.drawable.devicesetupboxred; break;
            case 582: deviceIcon = R.drawable.devicesetupboxyellow; break;


        }
        return  deviceIcon;
    }






    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resumes the drawing view each time the screen returns; onPause calls destroy on it.
        gameView.resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        gameView.destroy();
    }

    private void showHelp()
    {
        Intent helpActiv = new Intent(this,DesignHelpActivity.class);
        startActivity(helpActiv);
    }
    

}
