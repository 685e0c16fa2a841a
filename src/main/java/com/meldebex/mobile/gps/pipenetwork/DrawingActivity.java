/*
 * Shows one junction's network drawing, lets the user change it, and saves it to a server. On
 * open, any locally backed-up unsaved drawing is offered for upload. The load then runs as a
 * chain: cable details, then device records, then connection records, with each reply handler
 * starting the next request. The parsed records become sprites in the GameView. Saving turns the
 * sprites into three delimited strings and posts devices first, then connections, keeping a
 * SharedPreferences backup until the connection post succeeds. Most state lives in static fields,
 * so the static callbacks and methods called from other screens share the drawing of the latest
 * instance.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.Manifest;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State is held in static fields so that static entry points such as addCables, addDevices and the
 * response handlers can reach the drawing without an instance. Each onCreate overwrites these
 * fields, so they always belong to the most recently created activity.
 */
public class DrawingActivity extends AppCompatActivity {
    static Context context;
    static GameView gameView;
    static String title;
    /**
     * Junction id sent with every request. Extras only overwrite it when the key is present, so a
     * missing extra leaves the value from the previous instance, or 0 on first use. The
     * cable-detail load only starts when this is zero or more.
     */
    public static long jnId;
    static int orgId;
    static String orgName = "";
    static Activity activity;
    /**
     * These are built by saveDrawingData, posted by the save requests and copied into the local
     * backup. drawingdata holds one record per sprite, joined with '!', with fields split by '@'.
     * connectionData holds one group per sprite, joined with '!', made of "id,port,terminal"
     * triples split by '@'. detailedConnectionData holds 12-field comma records joined by '@'. All
     * three are reset to null at the start of each save.
     */
    static String drawingdata, connectionData, detailedConnectionData;
    /**
     * Entries from the device catalogue reply, each split on '#' into id at [0] and name at [1].
     * assignDeviceId uses them to resolve ids for devices placed without one. The list stays empty
     * until the first save needs it.
     */
    static List<String> deviceDetailsList;
    /**
     * Entries from the cable-details reply, each split on '#'. The code reads [1] as cable id, [3]
     * as colour name, [9] and [10] as per-fibre T/F flags, and [11] to [13] to build the display
     * name.
     */
    static List<String> cableDetailsList;
    RelativeLayout layout;
    /**
     * Raw cable-details reply, handed unchanged to AddGameItem when the user adds cables.
     */
    String allCableDetailsString = "";
    CheckBox editDrawing;
    CheckBox lockUnlockBtn;
    ImageButton deleteDrawing;
    ImageButton resetView;
    ImageButton addDetail;
    ImageButton trackingBtn;
    public static float textsizemed, textsizesmall;
    /**
     * Read from resources in onCreate. getOuterColour indexes up to 11, so the array needs at
     * least twelve entries. addDevices and the save strings index it by fibre colour number.
     */
    public static int[] fiberColors;
    public static int internetStatusColor, digitalStatusColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);
        activity = this;
        context = this;
        deviceDetailsList = new ArrayList<>();
        cableDetailsList = new ArrayList<>();
        internetStatusColor = getResources().getColor(R.color.colorAccent);
        digitalStatusColor = getResources().getColor(R.color.digital_status);

        // Each extra is read only if present. A missing key leaves the static field as the
        // previous activity set it.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("title"))
            title = bundle.getString("title");
        if (bundle.containsKey("junctionId"))
            jnId = bundle.getLong("junctionId", -1);
        if (bundle.containsKey("orgId"))
            orgId = bundle.getInt("orgId");
        if (bundle.containsKey("orgName"))
            orgName = bundle.getString("orgName");

        gameView = (GameView) findViewById(R.id.drawing_area);
        layout = (RelativeLayout) findViewById(R.id.drawinglayout);

        editDrawing = (CheckBox) findViewById(R.id.editDrawing);
        // When the view is locked, the box is forced back to unchecked and the unlock hint is
        // shown, so edit mode cannot be entered until lockUnlockBtn is cleared.
        editDrawing.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                if (!gameView.isLocked)
                    gameView.toggleEdit(isChecked);
                else {
                    editDrawing.setChecked(false);
                    showUnlockToast();
                }
            }
        });

        lockUnlockBtn = (CheckBox) findViewById(R.id.lockUnlockbtn);
        lockUnlockBtn.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                // supportInvalidateOptionsMenu rebuilds the action bar through
                // onCreateOptionsMenu, which hides or shows the add and save items based on the
                // new lock state.
                gameView.toggleLock(isChecked);
                supportInvalidateOptionsMenu();
            }
        });

        deleteDrawing = (ImageButton) findViewById(R.id.deleteDrawing);
        deleteDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                // Deleting goes through allowAccess, so only users with userType 0 or 1 reach the
                // confirmation box.
                if (allowAccess())
                    gameView.confirmDeleteBox();
            }
        });

        resetView = (ImageButton) findViewById(R.id.resetViewBtn);
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                gameView.resetView();
            }
        });

        addDetail = (ImageButton) findViewById(R.id.addDetail);
        addDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                gameView.addDetailToDevice();
            }
        });

        trackingBtn = (ImageButton) findViewById(R.id.trackingBtn);
        trackingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation));
                startTrackingActivity();
            }
        });

        textsizemed = getResources().getDimension(R.dimen.text_size_medium);
        textsizesmall = getResources().getDimension(R.dimen.text_size_small);
        fiberColors = getResources().getIntArray(R.array.fiber_colors_array);

        // getSupportActionBar can return null when the theme has no action bar. The catch keeps
        // the activity running without a title in that case.
        try {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.junctiontoppageicon);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Checking the backup before the server load means an earlier unsaved drawing can be
        // uploaded before this junction's data is fetched.
        localLoad();
        // Cable details must load first, because their reply starts the device and connection
        // loads. A negative id therefore leaves the drawing empty.
        if (jnId >= 0) {
            requestAllCableDetails();
        }
        gameView.toggleLock(false);
    }

    /**
     * First step of the load chain. On success the reply is split on "&&" and appended to
     * cableDetailsList, and only then are device records requested. This order matters because
     * parseLoadedData looks cables up in that list. On a network error the popup is dismissed and
     * the chain stops, so no sprites are loaded.
     */
    private void requestAllCableDetails() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        allCableDetailsString = "";
        String s = "GetCableDetailsByJnId?orgId=" + orgId + "&jnId=" + jnId;
        String url = MainActivity.ip + s;
        // Only spaces are escaped; the query parts built here are plain numbers.
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MainActivity.loadingPopup.dismissLoadingPopup();
                        Log.d("Result", response.toString());
                        allCableDetailsString = response.toString();
                        // For example, "h#C1#..&&h#C2#.." gives two entries, one per cable. The
                        // list is created empty in onCreate, so appending cannot duplicate entries
                        // from an earlier load of this instance.
                        String[] allCablesStringArray = response.split("&&");
                        for (int i = 0; i < allCablesStringArray.length; i++)
                            cableDetailsList.add(allCablesStringArray[i]);
                        requestSpriteData();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());
                MainActivity.loadingPopup.dismissLoadingPopup();
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "api_req");
    }

    /**
     * Returns {display name, usage letters, colour name, description} for a cable id. If nothing
     * matches, the caller's name comes back with the localized "missing" suffix, empty usage,
     * colour "Red" and an empty description. Every entry is scanned, so the last match wins.
     */
    private static String[] getCableNameAndUsageStatus(String cableId, String cableName) {
        // The suffix check stops "missing" from being appended again when the heading already
        // carries it, for example after a save and reload of a cable that is still unknown.
        if (!cableName.endsWith(context.getResources().getString(R.string.missing)))
            cableName += " " + context.getResources().getString(R.string.missing);
        String cableIdFromList;
        String cableType;
        String[] data;
        String usageText = "", cableColor = "Red", cableDesString = "";
        for (String allCables : cableDetailsList) {
            data = allCables.split("#");
            cableIdFromList = data[1];
            if (cableIdFromList.equals(cableId)) {
                UnitConvertor convertor = new UnitConvertor(context);
                cableName = convertor.getLocalisedPipeDiaForDisplay(data[12]) + " " + data[13] + " " + data[11];
                cableColor = data[3];
                String dataIn = data[10], dataOut = data[9];
                for (int i = 0; i < dataIn.length(); i++) {
                    cableType = "F";
                    if (dataIn.charAt(i) == 'T')
                        cableType = "I";
                    if (dataOut.charAt(i) == 'T')
                        cableType = "D";
                    usageText += cableType;
                }
                cableDesString = data[12];
            }
        }
        return new String[]{cableName, usageText, cableColor, cableDesString};
    }

    /**
     * Adds a new cable sprite for a cable chosen on another screen. Because status is the fixed
     * string "T", exactly one colour, fiberColors[0], is collected. That makes code 1, and
     * getBitmapForCode(1) gives the two-pair cable image. When an id is given, the name, usage,
     * outer colour and description are replaced from cableDetailsList.
     */
    public static void addCables(String uIdForTerminalData, String cabledesc, String uId, String cablecolor, String cableDesString) {
        int code, countForColor;
        String status = "T";
        countForColor = 0;
        for (int i = 0; i < status.length(); i++) {
            if (status.charAt(i) == 'T')
                countForColor += 1;
        }

        int[] colors = new int[countForColor];
        countForColor = 0;
        for (int i = 0; i < status.length(); i++) {
            if (status.charAt(i) == 'T') {
                colors[countForColor] = fiberColors[i];
                countForColor += 1;
            }
        }
        int outercolor, devOutType;
        code = colors.length;
        String description = "";
        int bitmapId = getBitmapForCode(code);
        outercolor = getOuterColour(cablecolor);
        Log.d("addCable", "" + "code: " + code + " colors: " + colors.toString());
        String[] terminalNames = new String[code];
        // The current time in milliseconds serves as the sprite's uniqueId. Two sprites added
        // within the same millisecond would get the same value.
        String uniqueId = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // New sprites always start at (200, 200); the user drags them into place from there.
        int x = 200, y = 200;
        for (int i = 0; i < code; i++) {
            terminalNames[i] = "";
        }
        String usageText = "", imageUrl = "";
        if (!uIdForTerminalData.isEmpty()) {
            String[] arr = getCableNameAndUsageStatus(uIdForTerminalData, cabledesc);
            cabledesc = arr[0];
            usageText = arr[1];
            outercolor = getOuterColour(arr[2]);
            cableDesString = arr[3];
        }

        devOutType = -1;
        // A sprite counts as a duplicate when any existing sprite has exactly the same cableId
        // string. In that case a toast replaces the add.
        boolean duplicate = false;
        if (gameView.sprites != null) {
            for (GameSprite tempSprite : gameView.sprites) {
                if (tempSprite.cableId.equals(uIdForTerminalData))
                    duplicate = true;
            }
        }
        if (!duplicate) {
            gameView.addSprites(bitmapId, colors, terminalNames, cabledesc, x, y, code, outercolor, description, uIdForTerminalData, imageUrl,
                    "", "", cableDesString, "", uniqueId, usageText, devOutType, "", "0");
        } else
            Toast.makeText(context, cabledesc + " - " + context.getResources().getString(R.string.cable_already_added), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a colour name to an entry of fiberColors. For example, "Blue" gives fiberColors[0] and
     * "Red" gives fiberColors[6]. Any other name, including empty, gives 0. The patterns contain
     * no regex metacharacters, so matches() acts as a whole-string equality test here.
     */
    private static int getOuterColour(String cablecolor) {
        int outercolor = 0;
        if (cablecolor.matches("Aqua"))
            outercolor = fiberColors[11];
        else if (cablecolor.matches("Black"))
            outercolor = fiberColors[7];
        else if (cablecolor.matches("Blue"))
            outercolor = fiberColors[0];
        else if (cablecolor.matches("Green"))
            outercolor = fiberColors[2];
        else if (cablecolor.matches("Orange"))
            outercolor = fiberColors[1];
        else if (cablecolor.matches("Slate"))
            outercolor = fiberColors[4];
        else if (cablecolor.matches("Yellow"))
            outercolor = fiberColors[8];
        else if (cablecolor.matches("Red"))
            outercolor = fiberColors[6];
        return outercolor;
    }

    /**
     * Adds a device sprite from a '#'-separated record: [0] device id, [1] heading, [2] image
     * code, [3] comma list of fiberColors indexes, [4] comma list of terminal names, [5] loss
     * string, [6] devOutType, and an optional [7] node flag. For example,
     * "7#Splitter#521#0,1,2#a,b,c#x#1" makes a three-colour sprite with id "7".
     */
    public static void addDevices(String itemData) {
        String[] deviceData = itemData.split("#");
        int code, devOutType;
        String description = "", cableId = "", imageUrl = "", lossString = "", usageText = "";
        String deviceId = "";
        String isNode, uniqueId;

        code = Integer.parseInt(deviceData[2]);
        int bitmapId = getBitmapForCode(code);
        String cabledesc = deviceData[1];
        String[] colorStrings = deviceData[3].split(",");
        int[] colors = new int[colorStrings.length];
        for (int i = 0; i < colorStrings.length; i++) {
            // Each listed number is an index into fiberColors, not a colour value. A non-numeric
            // or out-of-range entry throws here before any sprite is added.
            colors[i] = fiberColors[Integer.parseInt(colorStrings[i])];
        }

        String[] terminalNames = deviceData[4].split(",");
        uniqueId = String.valueOf(Calendar.getInstance().getTimeInMillis());
        int x = 200, y = 200;
        int outercolor;
        outercolor = 0;
        // With fewer than seven fields, the device gets an empty id and devOutType 0.
        // saveDrawingData then resolves the id by name through assignDeviceId.
        if (deviceData.length >= 7) {
            lossString = deviceData[5];
            devOutType = Integer.parseInt(deviceData[6]);
            deviceId = deviceData[0];
            isNode = deviceData.length > 7 ? deviceData[7] : "0";
        } else {
            devOutType = 0;
            deviceId = "";
            isNode = "0";
        }

        gameView.addSprites(bitmapId, colors, terminalNames, cabledesc, x, y, code, outercolor, description, cableId, imageUrl,
                lossString, "", "", deviceId, uniqueId, usageText, devOutType, "", isNode);
    }

    /**
     * Serializes every sprite and starts the device post. It returns false and posts nothing when
     * it must stop part way. If a device has no id and the catalogue is empty, requestDevices is
     * called, and devicesResponse calls this method again once the list arrives. If the catalogue
     * has no matching name, an alert asks the user to replace the device. The three strings are
     * reset at the start, so a retry rebuilds them from scratch. A null sprite list returns true
     * without posting.
     */
    public static boolean saveDrawingData() {
        List<GameSprite> sprites;
        sprites = gameView.saveDrawingView();

        int code, x, y, id, outercolor, devOutType;
        String description, cableId, imageUrl, lossString, a, b, c, calculatedLoss, uniqueId, cableDesString, customLoss;
        List<GameSprite> connection_ids;
        List<Integer> terminal_ids, colors;
        List<String> terminalNames;
        String deviceId, heading;
        String isNode;

        if (sprites != null) {
            drawingdata = null;
            connectionData = null;
            detailedConnectionData = null;
            id = 0;
            for (GameSprite sprite : sprites) {
                code = sprite.code;
                x = sprite.x;
                y = sprite.y;
                connection_ids = sprite.connectionSpriteList;
                terminal_ids = sprite.terminals;
                colors = sprite.colors;
                terminalNames = sprite.terminalNames;
                heading = sprite.heading;
                outercolor = sprite.outercolor;
                description = sprite.description;
                cableId = sprite.cableId;
                imageUrl = sprite.imageUrl;
                lossString = sprite.lossString;
                calculatedLoss = sprite.calculatedLoss;
                cableDesString = sprite.cableDesString;
                deviceId = sprite.deviceId;
                uniqueId = sprite.uniqueId;
                devOutType = sprite.devOutType;
                customLoss = sprite.customLoss;
                isNode = sprite.isNode;
                // Only device sprites need a catalogue id; cable sprites are identified by cableId
                // and skip this block.
                if (cableId.isEmpty()) {
                    if (deviceId.isEmpty() && deviceDetailsList.isEmpty()) {
                        requestDevices();
                        return false;
                    }
                    if (deviceId.isEmpty() && !deviceDetailsList.isEmpty()) {
                        deviceId = assignDeviceId(heading);
                        // The resolved id is written back to the sprite, so later saves and the
                        // tracking screen see it without another lookup.
                        sprite.deviceId = deviceId;
                        if (deviceId.isEmpty()) {
                            showReplaceDeviceAlert(context.getResources().getString(R.string.error), context.getResources().getString(R.string.delete)+" "+heading+" "+context.getResources().getString(R.string.and_place_again));
                            return false;
                        }
                    }
                }
                // b collects colours and c collects terminal names, both comma-joined. An empty or
                // null name is written as a single space so each name keeps its position when
                // split again. For example, colours [5,7] with names ["A",""] give b="5,7" and
                // c="A, ".
                c = null;
                b = null;
                for (int i = 0; i < sprite.size; i++) {
                    if (b == null) {
                        b = "" + colors.get(i);
                        if (terminalNames.get(i) == null || terminalNames.get(i).equals(""))
                            c = " ";
                        else
                            c = terminalNames.get(i);
                    } else {
                        b += "," + colors.get(i);
                        if (terminalNames.get(i) == null || terminalNames.get(i).equals(""))
                            c += ", ";
                        else
                            c += "," + terminalNames.get(i);
                    }
                }
                // Field order is id, code, x, y, colours, names, heading, outer colour,
                // description, cableId, imageUrl, lossString, calculatedLoss, cableDesString,
                // deviceId, uniqueId, devOutType, customLoss, isNode, then "dummy".
                // parseLoadedData reads these by index. The trailing "dummy" keeps String.split
                // from dropping empty fields at the end of the record.
                if (drawingdata == null)
                    drawingdata = id + "@" + code + "@" + x + "@" + y + "@" + b + "@" + c + "@" + heading + "@" + outercolor + "@" + description + "@" + cableId + "@"
                            + imageUrl + "@" + lossString + "@" + calculatedLoss + "@" + cableDesString + "@" + deviceId + "@" + uniqueId + "@" + devOutType + "@" + customLoss + "@" + isNode + "@" + "dummy";
                else
                    drawingdata = drawingdata + "!" + id + "@" + code + "@" + x + "@" + y + "@" + b + "@" + c + "@" + heading + "@" + outercolor + "@" + description
                            + "@" + cableId + "@" + imageUrl + "@" + lossString + "@" + calculatedLoss + "@" + cableDesString + "@" + deviceId + "@" + uniqueId + "@" + devOutType
                            + "@" + customLoss + "@" + isNode + "@" + "dummy";
                // Writes one triple per terminal. port_id is the connected sprite's position in
                // the same list, which matches the id numbering because id counts up in list
                // order. For example, sprite 0 with terminal 0 wired to terminal 1 of sprite 2,
                // and terminal 1 free, gives "0,2,1@0,null,null".
                a = null;
                int index = 0;
                for (GameSprite connected_sprite : connection_ids) {
                    if (connected_sprite != null && terminal_ids.get(index) != null) {
                        int port_id = sprites.indexOf(connected_sprite);
                        int terminal_id = terminal_ids.get(index);
                        // Also appends the detailed trace record for this link, so
                        // detailedConnectionData gets one record per connected terminal.
                        setUidForConnections(id, port_id, sprite, connected_sprite, index, terminal_id);
                        if (a == null) {
                            a = id + "," + port_id + "," + terminal_id;
                        } else {
                            a += "@" + id + "," + port_id + "," + terminal_id;
                        }
                    } else {
                        if (a == null) {
                            a = id + "," + "null" + "," + "null";
                        } else {
                            a += "@" + id + "," + "null" + "," + "null";
                        }
                    }
                    index += 1;
                }
                if (connectionData == null)
                    connectionData = a;
                else
                    connectionData += "!" + a;
                id += 1;
            }
            // The device post is only queued after every sprite is serialized, so it sends the
            // complete string.
            requestSaveSpriteData();
        }
        return true;
    }

    /**
     * Appends one 12-field record: id, port, own kind, peer kind, own terminal, peer terminal, own
     * colour, peer colour, own uid, peer uid, own custom loss, peer custom loss. Kind 1 is a
     * cable, whose uid is its cableId. Kind 2 is a device whose heading contains "Patch Panel".
     * Kind 0 is any other device, and its uid is its deviceId.
     */
    private static void setUidForConnections(int id, int port_id, GameSprite sprite, GameSprite connected_sprite, int index, int terminal_id) {
        int setcode;
        String spriteUid = sprite.deviceId;
        String connected_spriteUid = connected_sprite.deviceId;
        String customLossId = sprite.customLoss;
        String connectedCustomLossId = connected_sprite.customLoss;
        // An empty custom loss is written as "X", so the field is never blank inside the comma
        // record.
        if (customLossId.isEmpty())
            customLossId = "X";

        if (connectedCustomLossId.isEmpty())
            connectedCustomLossId = "X";

        // Own colour is read at this sprite's terminal index, and the peer colour at the terminal
        // it connects to. For example, index 0 wired to terminal 3 reads colors.get(0) and
        // connected_sprite.colors.get(3).
        int colorid = sprite.colors.get(index);
        int connected_colorid = connected_sprite.colors.get(terminal_id);
        if (sprite.deviceId.isEmpty()) {
            spriteUid = sprite.cableId;
            setcode = 1;
        } else if (sprite.heading.contains("Patch Panel")) {
            spriteUid = sprite.deviceId;
            setcode = 2;
        } else
            setcode = 0;

        int connected_setcode;
        if (connected_sprite.deviceId.isEmpty()) {
            connected_spriteUid = connected_sprite.cableId;
            connected_setcode = 1;
        } else if (connected_sprite.heading.contains("Patch Panel")) {
            connected_spriteUid = connected_sprite.deviceId;
            connected_setcode = 2;
        } else
            connected_setcode = 0;

        String temp = id + "," + port_id + "," + setcode + "," + connected_setcode + "," + index + "," + terminal_id + "," + colorid + "," + connected_colorid + "," + spriteUid + "," + connected_spriteUid + "," + customLossId + "," + connectedCustomLossId;
        if (detailedConnectionData == null)
            detailedConnectionData = temp;
        else
            detailedConnectionData += "@" + temp;

        Log.d("DetailedConnection", detailedConnectionData);
    }

    /**
     * Writes the current save strings to the private "saveddata" preferences, along with a prompt
     * message that includes the junction title and the modification time. The "K:mm a" pattern
     * uses a 0-11 hour with AM/PM. apply() writes asynchronously.
     */
    private static void localsaveDevices() {
        String time;
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy, K:mm a");
        Date resultdate = new Date(Calendar.getInstance().getTime().getTime());
        time = sdf.format(resultdate);
        SharedPreferences pref = context.getSharedPreferences("saveddata", 0); // 0 = Private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("junctionName", context.getResources().getString(R.string.found_unsaved_network_junction) +" : " + title + "\n" + context.getResources().getString(R.string.modified_on) + " " + time);
        editor.putString("drawing", drawingdata);
        editor.putString("connections", connectionData);
        editor.putLong("unsaved_JnId", jnId);
        editor.putString("unsaved_JnName", title);
        editor.putString("unsaved_TraceData", detailedConnectionData);
        editor.apply();
    }

    /**
     * Removes the same six keys that localsaveDevices writes. localLoad only prompts when
     * "junctionName" exists, so after this no prompt appears.
     */
    private static void deleteLocalData() {
        SharedPreferences pref = context.getSharedPreferences("saveddata", 0); // 0 = Private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("junctionName");
        editor.remove("drawing");
        editor.remove("connections");
        editor.remove("unsaved_JnId");
        editor.remove("unsaved_JnName");
        editor.remove("unsaved_TraceData");
        editor.apply();
    }

    /**
     * Posts drawingdata as form fields. Volley calls getParams when it builds the body, so the
     * static fields are read at that point, not when the request is created. A network error is
     * routed through responseSaveSpriteData("") and ends as the failure toast.
     */
    private static void requestSaveSpriteData() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = MainActivity.ip + "SetJnDevicesPost";
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        responseSaveSpriteData(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                responseSaveSpriteData("");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<>();
                params.put("orgId", orgId + "");
                params.put("jnId", jnId + "");
                params.put("jnColors", drawingdata);
                params.put("loginId", LoginActivity.userName);
                params.put("jnName", title);
                return params;
            }
        };
        // Adding the request to the queue along with a unique string tag
        AppController.getInstance().addToRequestQueue(request, "api_req");
        // The backup is written right after queuing, before any reply. It stays until
        // responseSaveConnectionData reports success, so a failure at either step leaves it for
        // the next open.
        localsaveDevices();
    }

    /**
     * A reply of exactly "0", or an empty reply, counts as failure and stops the chain. Any other
     * text starts the connection post, so connections are only sent after the devices are
     * accepted.
     */
    public static void responseSaveSpriteData(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty())
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save_device_data), Toast.LENGTH_SHORT).show();
        else {
            requestSaveConnectionData();
        }
    }

    private static void requestSaveConnectionData() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // When no terminal was connected, setUidForConnections never ran and the field is still
        // null. An empty string is posted instead.
        if (detailedConnectionData == null)
            detailedConnectionData = "";
        String url = MainActivity.ip + "SetJnConnectionsPost";
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        responseSaveConnectionData(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                responseSaveConnectionData("");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<>();
                params.put("orgId", orgId + "");
                params.put("jnId", jnId + "");
                params.put("jnConnections", connectionData);
                params.put("traceData", detailedConnectionData);
                return params;
            }
        };
        // Adding the request to the queue along with a unique string tag
        AppController.getInstance().addToRequestQueue(request, "api_req");
    }

    /**
     * Only success here deletes the backup. A failure keeps it, so the next open offers to upload
     * it again.
     */
    public static void responseSaveConnectionData(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty())
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save_conection_data), Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
            deleteLocalData();
        }
    }

    /**
     * Reads the backup that localsaveDevices wrote. The prompt depends only on the "junctionName"
     * message; unsavedJnId falls back to 0 if absent.
     */
    private void localLoad() {
        Long unsavedJnId;
        String unsavedJnName, unsavedDeviceData, unsavedConnectionData, unsavedTraceData;
        SharedPreferences pref = getSharedPreferences("saveddata", 0); // 0 = Private mode
        unsavedDeviceData = pref.getString("drawing", null);
        unsavedConnectionData = pref.getString("connections", null);
        String unSavedJnMessage = pref.getString("junctionName", null);
        unsavedJnId = pref.getLong("unsaved_JnId", 0);
        unsavedJnName = pref.getString("unsaved_JnName", null);
        unsavedTraceData = pref.getString("unsaved_TraceData", null);
        Log.d("Unsaved drawings", "-" + drawingdata);
        Log.d("Unsaved connections", "-" + connectionData);
        if (unSavedJnMessage != null)
            showAlert(getResources().getString(R.string.unsaved_network_junction), unSavedJnMessage, unsavedJnId, unsavedJnName, unsavedDeviceData, unsavedConnectionData, unsavedTraceData);
    }

    /**
     * Save is allowed only for userType 0 or 1. The device and connection posts are queued
     * independently, not chained, each showing the loading popup. Discard removes the backup at
     * once. The backup is removed after a save only when the connection reply succeeds through
     * responseSaveConnectionData.
     */
    private static void showAlert(String title, String message, final Long unsavedJnId, final String unsavedJnName, final String unsavedDeviceData, final String unsavedConnectionData, final String unsavedTraceData) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (LoginActivity.userType <= 1) {
                    if (unsavedDeviceData != null) {
                        MainActivity.loadingPopup.showLoadingPopUp(activity);
                        saveUnsavedSpriteData(unsavedJnId, unsavedJnName, unsavedDeviceData);
                    }
                    if (unsavedConnectionData != null) {
                        MainActivity.loadingPopup.showLoadingPopUp(activity);
                        saveUnsavedConnectionData(unsavedJnId, unsavedConnectionData, unsavedTraceData);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteLocalData();
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts a backed-up device string with its own junction id and name, independent of the
     * junction being opened. Success only dismisses the popup. A "0" or empty reply shows the
     * failure toast, and a network error reaches the same toast through
     * responseSaveSpriteData(""), which does not chain further for an empty reply.
     */
    private static void saveUnsavedSpriteData(final Long unsavedJnId, final String unsavedJnName, final String unSavedJnDeviceData) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String url = MainActivity.ip + "SetJnDevicesPost";
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        MainActivity.loadingPopup.dismissLoadingPopup();
                        if (response.matches("0") || response.isEmpty())
                            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save_device_data), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                responseSaveSpriteData("");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<>();
                params.put("orgId", orgId + "");
                params.put("jnId", unsavedJnId + "");
                params.put("jnColors", unSavedJnDeviceData);
                params.put("loginId", LoginActivity.userName);
                params.put("jnName", unsavedJnName);
                return params;
            }
        };
        // Adding the request to the queue along with a unique string tag
        AppController.getInstance().addToRequestQueue(request, "api_req");
    }

    /**
     * Posts backed-up connection and trace strings. A null trace string is sent as empty. Replies
     * go through responseSaveConnectionData, so success also deletes the backup.
     */
    private static void saveUnsavedConnectionData(final Long unsavedJnId, final String unsavedJnConnectionData, final String unsavedJnTraceData) {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        if (detailedConnectionData == null)
            detailedConnectionData = "";
        String url = MainActivity.ip + "SetJnConnectionsPost";
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        responseSaveConnectionData(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                responseSaveConnectionData("");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<>();
                params.put("orgId", orgId + "");
                params.put("jnId", unsavedJnId + "");
                params.put("jnConnections", unsavedJnConnectionData);
                params.put("traceData", unsavedJnTraceData == null ? "" : unsavedJnTraceData);

                return params;
            }
        };
        // Adding the request to the queue along with a unique string tag
        AppController.getInstance().addToRequestQueue(request, "api_req");
    }

    /**
     * Second step of the load chain. This only starts the request through RequestData. The device
     * text is handled by responseSpriteData, which then requests connections.
     */
    private void requestSpriteData() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String s = "GetJnDevices?orgId=" + orgId + "&jnId=" + jnId;
        String url = MainActivity.ip + s;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        RequestData requestdata = new RequestData(context);
        requestdata.execute(url, "receive", "junctionDevices");
    }

    /**
     * An empty reply means the server could not be reached, and "0" means no device data; both end
     * the chain with a toast. A reply of "null" ends it silently. Otherwise "%20" is turned back
     * into spaces and the sprites are parsed. A parse error is logged, sprites added before it
     * remain, and connections are still requested.
     */
    public static void responseSpriteData(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            if (response.isEmpty())
                Toast.makeText(DrawingActivity.context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(DrawingActivity.context, context.getResources().getString(R.string.cant_get_devices), Toast.LENGTH_SHORT).show();
        } else {
            if (!response.matches("null")) {
                response = response.replaceAll("%20", " ");
                try {
                    parseLoadedData(response);
                } catch (Exception e) {
                    Log.e("Response parse Sprite", e.toString());
                }
                requestConnectionData();
            }
        }
    }

    /**
     * Third step; runs only after sprites exist, because parseConnectionData looks sprites up by
     * position.
     */
    private static void requestConnectionData() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String s = "GetJnConnections?orgId=" + orgId + "&jnId=" + jnId;
        String url = MainActivity.ip + s;
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);
        RequestData requestdata = new RequestData(context);
        requestdata.execute(url, "receive", "junctionConnections");
    }
    /**
     * Uses the same reply rules as responseSpriteData. This is the last step, so no further
     * request follows.
     */
    public static void responseConnectionData(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            if (response.isEmpty())
                Toast.makeText(DrawingActivity.context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(DrawingActivity.context, context.getResources().getString(R.string.cant_get_connections), Toast.LENGTH_SHORT).show();
        } else {
            if (!response.matches("null")) {
                response = response.replaceAll("%20", " ");
                try {
                    parseConnectionData(response);
                } catch (Exception e) {
                    Log.e("Response parse Con Data", e.toString());
                }
            }
        }
    }

    /**
     * Rebuilds sprites from drawingdata-format text. Fields 0 to 12 are required. Later fields are
     * read only when present, so shorter, older records still load with defaults.
     */
    private static void parseLoadedData(String drawing1) {
        String[] devicesData = drawing1.split("!");
        String[] deviceData;
        String[] devicesFibresData;
        String[] devicesFibreNamesData;
        String lossString;
        String calculatedLoss;
        String description;
        String cableId;
        String cableDesString;
        String usageText;
        int bitmapId;
        int code, x, y, setId, outercolor, devOutType;
        int[] devicesFibresIntData;
        String heading;
        String deviceId, imgUrl, uniqueId;
        for (int i = 0; i < devicesData.length; i++) {
            deviceData = devicesData[i].split("@");
            usageText = "";
            deviceId = "";
            uniqueId = "";
            devOutType = -1;
            setId = Integer.parseInt(deviceData[0]);
            code = Integer.parseInt(deviceData[1]);
            bitmapId = getBitmapForCode(code);
            x = Integer.parseInt(deviceData[2]);
            y = Integer.parseInt(deviceData[3]);
            devicesFibresData = deviceData[4].split(",");
            devicesFibresIntData = new int[devicesFibresData.length];
            for (int fibresIntData = 0; fibresIntData < devicesFibresData.length; fibresIntData++) {
                devicesFibresIntData[fibresIntData] = Integer.parseInt(devicesFibresData[fibresIntData]);
            }
            devicesFibreNamesData = deviceData[5].split(",");
            heading = deviceData[6];
            outercolor = Integer.parseInt(deviceData[7]);
            description = deviceData[8];
            cableId = deviceData[9];
            imgUrl = deviceData[10];
            lossString = deviceData[11];
            calculatedLoss = deviceData[12];
            cableDesString = "";
            // A record that ends at index 13 carries "dummy" there, so "dummy" is treated as no
            // description rather than as a value.
            if (deviceData.length > 13 && !deviceData[13].equals("dummy"))
                cableDesString = deviceData[13];
            // devOutType defaults to -1, becomes 0 when a device id exists, and is replaced by
            // field 16 when that field parses as a number. For example, an id of "7" with field 16
            // set to "2" gives 2, and with field 16 set to "x" gives 0.
            if (deviceData.length > 15) {
                deviceId = deviceData[14];
                if (!deviceId.isEmpty())
                    devOutType = 0;
                uniqueId = deviceData[15];
            }
            if (deviceData.length > 16) {
                try {
                    devOutType = Integer.parseInt(deviceData[16]); //devOutType
                } catch (NumberFormatException e1) {
                    Log.d("DrawingActivity", e1.toString());
                }
            }
            String customLoss = "";
            if (deviceData.length > 17) {
                if (!deviceData[17].equals("dummy"))
                    customLoss = deviceData[17];
            }
            String isNode = "0";
            if (deviceData.length > 18){
                if (!deviceData[18].equals("dummy"))
                    isNode = deviceData[18];
            }

            // For cables, the stored heading, outer colour and description are replaced by current
            // values from cableDetailsList, which is why cable details must load before this runs.
            if (!cableId.isEmpty()) {
                String[] dt = getCableNameAndUsageStatus(cableId, heading);
                heading = dt[0];
                usageText = dt[1];
                outercolor = getOuterColour(dt[2]);
                cableDesString = dt[3];
            }

            gameView.addSprites(bitmapId, devicesFibresIntData, devicesFibreNamesData, heading, x, y, code, outercolor, description, cableId, imgUrl,
                    lossString, calculatedLoss, cableDesString, deviceId, uniqueId, usageText, devOutType, customLoss, isNode);
        }
    }

    /**
     * Restores links from connectionData-format text. i is the group, j is the terminal index
     * within the source sprite, and each triple's first two numbers are positions in
     * GameView.sprites, matching the save order. Triples with "null" leave that terminal as it is.
     * An error while setting a link is printed and skipped, but the lookup of the peer sprite sits
     * outside the try.
     */
    private static void parseConnectionData(String connectionData) {
        String[] fullArray = connectionData.split("!");
        String[] deviceArray;
        String[] deviceConnections;
        int id, id1, connection_terminal_id_1;
        GameSprite connected_sprite;
        for (int i = 0; i < fullArray.length; i++) {
            deviceArray = fullArray[i].split("@");
            for (int j = 0; j < deviceArray.length; j++) {
                deviceConnections = deviceArray[j].split(",");
                id = Integer.parseInt(deviceConnections[0]);
                if (deviceConnections[1] == null || deviceConnections[1].matches("null"))
                    continue;
                if (deviceConnections[2] == null || deviceConnections[2].matches("null"))
                    continue;
                id1 = Integer.parseInt(deviceConnections[1]);
                connection_terminal_id_1 = Integer.parseInt(deviceConnections[2]);
                connected_sprite = GameView.sprites.get(id1);
                try {
                    GameView.sprites.get(id).connectionSpriteList.set(j, connected_sprite);
                    GameView.sprites.get(id).terminals.set(j, connection_terminal_id_1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears and refetches the device catalogue that assignDeviceId needs. devicesResponse fills
     * the list and calls saveDrawingData again, so the save resumes without another tap.
     */
    private static void requestDevices() {
        deviceDetailsList.clear();
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String s = "GetAllDevices?orgId=" + orgId;
        String url = MainActivity.ip + s;
        Log.d("api_req", url);
        RequestData requestdata = new RequestData(context);
        requestdata.execute(url, "receive", "allDevicesForMigration");
    }

    /**
     * On a "0" or empty reply the save is abandoned with a toast, and the list stays empty, so the
     * next save tries to fetch it again.
     */
    public static void devicesResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty())
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        else {
            String[] deviceListString = response.split("&&");
            for (int i = 0; i < deviceListString.length; i++)
                deviceDetailsList.add(deviceListString[i]);

            saveDrawingData();
        }
    }

    /**
     * Compares the trimmed, lower-cased heading with each catalogue name and returns the first
     * matching id, or "" if none match. For example, " Splitter 1x8 " matches a catalogue entry
     * named "splitter 1x8".
     */
    private static String assignDeviceId(String deviceName) {
        String deviceId = "";
        for (String device : deviceDetailsList) {
            String[] deviceDetails = device.split("#");
            String deInName = deviceDetails[1];
            deInName = deInName.toLowerCase().trim();
            String duId = deviceDetails[0];
            deviceName = deviceName.toLowerCase().trim();
            if (deviceName.equals(deInName)) {
                deviceId = duId;
                return deviceId;
            }
        }
        return deviceId;
    }

    /**
     * Informational only: OK just closes the dialog, and the user has to delete and re-place the
     * device before saving again.
     */
    private static void showReplaceDeviceAlert(String title, String confirmMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(confirmMessage);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns true only if storage write permission is already granted. Otherwise it asks for it
     * with the given request code and returns false, so the calling action is skipped this time
     * and has to be tapped again after granting.
     */
    public static boolean checkPermission(int id) {
        boolean permissionResult = true;
        String mPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Checking if permission is not granted
        if (ContextCompat.checkSelfPermission(context, mPermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{mPermission}, id);
            permissionResult = false;
        }
        return permissionResult;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to NetworkMap/Images under external storage. The
     * file is named after the app name plus a yyyyMMddHHmmss timestamp, with spaces removed. The
     * bitmap is recycled after writing, so the caller must not use it afterwards. Returns the file
     * path, or null if writing fails.
     */
    private static String saveImageToSdCard(Bitmap bitmap) {
        File file;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String formattedDate = df.format(c.getTime());
        String name = context.getResources().getString(R.string.app_name) + formattedDate + ".jpg";
        name = name.replaceAll(" ", "");
        String filepath = Environment.getExternalStorageDirectory() + File.separator + "NetworkMap" + File.separator + "Images";
        File folder = new File(filepath);
        if (!folder.exists()) {
            Log.d("FragmentHome", "File does not exist");
            folder.mkdirs();
            if (!folder.exists())
                Log.d("FragmentHome", "File not created");
        }
        file = new File(folder.getAbsolutePath() + File.separator + name);
        String path = file.getAbsolutePath();

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            bitmap.recycle();
        } catch (Exception e) {
            Log.e("FragmentHome", "saveImage " + e.toString());
            path = null;
        }
        return path;
    }

    /**
     * Broadcasts a media-scan request for the file so gallery apps list the new image.
     */
    private static void makeAvailableInGallery(String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        intent.setData(contentUri);
        context.sendBroadcast(intent);
    }

    /**
     * Inserts a MediaStore row pointing at the file to get a content Uri, then opens a share
     * chooser with it. An empty path skips everything.
     */
    public static void openShareImageDialog(String filePath) {
        Log.d("FragmentHome", filePath);
        if (!filePath.equals("")) {
            makeAvailableInGallery(filePath);
            final ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, filePath);
            final Uri contentUriFile = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, contentUriFile);
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
        }
    }

    /**
     * Called again after each lock toggle. When locked, the add and save items are hidden; when
     * unlocked, only help is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drawing, menu);
        if (gameView.isLocked){
            menu.findItem(R.id.addCables).setVisible(false);
            menu.findItem(R.id.addDevices).setVisible(false);
            menu.findItem(R.id.saveDrawing).setVisible(false);
        } else {
            menu.findItem(R.id.helpDrawing).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.addCables:
                // Adding needs the view unlocked and userType 0 or 1. The raw cable-details reply
                // and the junction and organization ids go to AddGameItem.
                if (!gameView.isLocked) {
                    if (allowAccess()) {
                        intent = new Intent(this, AddGameItem.class);
                        intent.putExtra("addCables", true);
                        intent.putExtra("allCablesResponse", allCableDetailsString);
                        intent.putExtra("jnId", jnId);
                        intent.putExtra("orgId", orgId);
                        intent.putExtra("orgName", orgName);
                        startActivity(intent);
                    }
                } else
                    showUnlockToast();
                return true;

            case R.id.addDevices:
                if (!gameView.isLocked) {
                    if (allowAccess()) {
                        intent = new Intent(this, AddGameItem.class);
                        intent.putExtra("addCables", false);
                        intent.putExtra("jnId", jnId);
                        intent.putExtra("orgId", orgId);
                        intent.putExtra("orgName", orgName);
                        startActivity(intent);
                    }
                } else
                    showUnlockToast();
                return true;

            case R.id.saveDrawing:
                if (!gameView.isLocked) {
                    if (allowAccess())
                        saveDrawingData();
                } else
                    showUnlockToast();
                return true;

            case R.id.shareBtn:
                // 25 is the permission request code. Screen capture can run out of memory on large
                // drawings, so that error is caught and logged instead of crashing.
                if (checkPermission(25)) {
                    String filePath = "";
                    try {
                        filePath = saveImageToSdCard(gameView.captureScreenShot());
                        if (filePath != null)
                            openShareImageDialog(filePath);
                    } catch (OutOfMemoryError e) {
                        Log.d("DrawingActivity", e.toString());
                    }
                }
                return true;

            case R.id.helpDrawing:
                showHelp();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * userType 0 or 1 is allowed; any higher value gets the access-denied toast.
     */
    public boolean allowAccess() {
        if (LoginActivity.userType <= 1)
            return true;
        else {
            Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static void showUnlockToast(){
        Toast.makeText(context, context.getResources().getString(R.string.unlock_view_to_make_changes), Toast.LENGTH_SHORT).show();
    }

    private void showHelp(){
        Intent intent = new Intent(this, DrawingHelpActivity.class);
        startActivity(intent);
    }

    /**
     * Opens tracking for the selected sprite. deviceSerialNo is its position in sprites, the same
     * numbering used as ids in the saved strings. The terminal position defaults to 1 unless a
     * selection circle is shown with a position above 0. The casts require the sprite's lists to
     * be ArrayList instances.
     */
    private void startTrackingActivity(){
        if (gameView.selectedSprite != null) {
            Intent intent = new Intent(this, FibreTrackingFromJn.class);
            intent.putExtra("title", gameView.selectedSprite.heading);
            intent.putExtra("jnId", jnId);
            intent.putExtra("deviceId", gameView.selectedSprite.deviceId);
            intent.putExtra("deviceSerialNo", gameView.sprites.indexOf(gameView.selectedSprite));
            intent.putExtra("cableId", gameView.selectedSprite.cableId);
            intent.putExtra("combinedStatus", gameView.selectedSprite.combinedUsageStatus);
            intent.putStringArrayListExtra("terminalNames", (ArrayList<String>) gameView.selectedSprite.terminalNames);
            intent.putIntegerArrayListExtra("terminalColors", (ArrayList<Integer>) gameView.selectedSprite.colors);
            intent.putExtra("devOutType", gameView.selectedSprite.devOutType);
            intent.putExtra("calculatedOutValues", gameView.selectedSprite.calculatedLoss);
            intent.putExtra("lossString", gameView.selectedSprite.lossString);
            intent.putExtra("cableDesString", gameView.selectedSprite.cableDesString);
            if (gameView.selectionCircleVisibility && gameView.pos > 0)
                intent.putExtra("selectedTerminalPos", gameView.pos);
            else
                intent.putExtra("selectedTerminalPos", 1);
            startActivity(intent);
        } else {
            Toast.makeText(context, getResources().getString(R.string.no_items_selected), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause pair gameView.resume with gameView.destroy, so the view stops in
        // the background and restarts on return.
        gameView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        gameView.destroy();
    }

    /**
     * Maps a sprite code to its image. Codes 1 to 12 are cables, grouped by fibre count; for
     * example, 7, 8 and 9 all use the eight-pair image. Codes in the 500s are device families and
     * sizes. Any unlisted code falls back to deviceorange_5, the same image as 552.
     */
    public static int getBitmapForCode(int code) {
        int bitmapId = R.drawable.deviceorange_5;
        switch (code) {
            case 1:
            case 2:
                bitmapId = R.drawable.twopaircable;
                break;
            case 3:
            case 4:
                bitmapId = R.drawable.fourpaircable;
                break;
            case 5:
            case 6:
                bitmapId = R.drawable.sixpaircable;
                break;
            case 7:
            case 8:
            case 9:
                bitmapId = R.drawable.eightpaircable;
                break;
            case 10:
            case 11:
            case 12:
                bitmapId = R.drawable.twelvepaircable;
                break;
            case 500: //blue
                bitmapId = R.drawable.deviceblue_3;
                break;
            case 501:
                bitmapId = R.drawable.deviceblue_5;
                break;
            case 502:
                bitmapId = R.drawable.deviceblue_7;
                break;
            case 503:
                bitmapId = R.drawable.deviceblue_9;
                break;
            case 504:
                bitmapId = R.drawable.deviceblue_13;
                break;
            case 505:
                bitmapId = R.drawable.deviceblue_17;
                break;
            case 510: //green
                bitmapId = R.drawable.devicegreen_3;
                break;
            case 511:
                bitmapId = R.drawable.devicegreen_5;
                break;
            case 512:
                bitmapId = R.drawable.devicegreen_7;
                break;
            case 513:
                bitmapId = R.drawable.devicegreen_9;
                break;
            case 514:
                bitmapId = R.drawable.devicegreen_13;
                break;
            case 515:
                bitmapId = R.drawable.devicegreen_17;
                break;
            case 520:
                bitmapId = R.drawable.devicesplitter_3;
                break;
            case 521:
                bitmapId = R.drawable.devicesplitter_5;
                break;
            case 522:
                bitmapId = R.drawable.devicesplitter_7;
                break;
            case 523:
                bitmapId = R.drawable.devicesplitter_9;
                break;
            case 524:
                bitmapId = R.drawable.devicesplitter_13;
                break;
            case 525:
                bitmapId = R.drawable.devicesplitter_17;
                break;
            case 530: //purple
                bitmapId = R.drawable.devicepurple_3;
                break;
            case 531:
                bitmapId = R.drawable.devicepurple_5;
                break;
            case 532:
                bitmapId = R.drawable.devicepurple_7;
                break;
            case 533:
                bitmapId = R.drawable.devicepurple_9;
                break;
            case 534:
                bitmapId = R.drawable.devicepurple_13;
                break;
            case 535:
                bitmapId = R.drawable.devicepurple_17;
                break;
            case 550: //orange
                bitmapId = R.drawable.deviceorange_2;
                break;
            case 551:
                bitmapId = R.drawable.deviceorange_3;
                break;
            case 552:
                bitmapId = R.drawable.deviceorange_5;
                break;
            case 560: //coupler
                bitmapId = R.drawable.devicecoupler_2;
                break;
            case 561:
                bitmapId = R.drawable.devicecoupler_3;
                break;
            case 562:
                bitmapId = R.drawable.devicecoupler_5;
                break;
            case 570: //patch cord
                bitmapId = R.drawable.devicepatchcordblue;
                break;
            case 571:
                bitmapId = R.drawable.devicepatchcordblue_5;
                break;
            case 572:
                bitmapId = R.drawable.devicepatchcordgreen;
                break;
            case 573:
                bitmapId = R.drawable.devicepatchcordgreen_5;
                break;
            case 580: //pigtail
                bitmapId = R.drawable.devicepigtail;
                break;
            case 581: //setupboxred
                bitmapId = R.drawable.devicesetupboxred;
                break;
            case 582: //setupboxyellow
                bitmapId = R.drawable.devicesetupboxyellow;
                break;
        }
        return bitmapId;
    }
}
