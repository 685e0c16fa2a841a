/*
 * Stores routes recorded on the device in a local SQLite database with four tables. routes holds
 * each route's points as route_id, id, latitude and longitude text, and a distance for each point;
 * routeids holds a status per route; ROUTEDETAILS holds one code, name and description row per
 * route; MARKERS holds markers keyed by an autoincrement id and tied to a route_id. Points are
 * written over a long-lived connection that the caller opens with open_addPointDB and closes with
 * close_addPointDB. The other methods fetch the helper's database themselves, and several close it
 * afterwards. Readers return plain lists or '#'-separated strings for the caller to split.
 */
package com.meldebex.mobile.gps.pipenetwork.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBhelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "offlineSave";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * every table.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "routes";
    private static final String TABLE_NAME_ID = "routeids";
    private static final String ID = "id";
    private static final String ROUTE_ID = "route_id";
    private static final String LAT = "latitude";
    private static final String LON = "longitude";
    private static final String DISTANCE = "distance";
    private static final String STATUS = "status";
    private static final String ROUTEDETAILS_TABLE_NAME = "ROUTEDETAILS";
    private static final String ROUTECODE = "routecode";
    private static final String ROUTENAME = "routename";
    private static final String ROUTEDESCRIPTION = "routedescription";
    private static final String MARKER_TABLE_NAME = "MARKERS";
    private static final String MARKER_ID = "markerid";
    private static final String MARKER_NAME = "markername";
    private static final String MARKER_DES = "markerdes";
    private static final String MARKER_LAT = "markerX";
    private static final String MARKER_LNG = "markerY";
    private static final String MARKER_TYPE = "markertype";

    /**
     * Null until open_addPointDB runs; addPoint dereferences it, so open_addPointDB must be called
     * before the first addPoint.
     */
    SQLiteDatabase db_addpoint;

    public DBhelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: getRoute reads latitude, longitude and distance by position 2, 3
        // and 4, so inserting a column before them shifts those reads.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(route_id INT,id INT,latitude TEXT,longitude TEXT, distance FLOAT)";
        db.execSQL(CREATE_TABLE);
        String CREATE_TABLE_ID = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME_ID+"(route_id INT,status INT)";
        db.execSQL(CREATE_TABLE_ID);
        // route_id is the primary key here, so each route has at most one details row;
        // addRouteDetails relies on this to overwrite.
        String CREATE_ROUTEDETAILS_TABLE = "CREATE TABLE IF NOT EXISTS "+ROUTEDETAILS_TABLE_NAME+"(route_id INT PRIMARY KEY"+","+ROUTECODE+" TEXT"+","+ROUTENAME+" TEXT"+","+ROUTEDESCRIPTION+" TEXT)";
        db.execSQL(CREATE_ROUTEDETAILS_TABLE);
        // markerid is assigned by SQLite on insert; addMarker returns it and editOfflineMarkerPos
        // and deleteMarker use it as the key.
        String CREATE_MARKER_TABLE = "CREATE TABLE IF NOT EXISTS "+MARKER_TABLE_NAME+"("+MARKER_ID+" " +
                "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+ROUTE_ID+" INT,"+MARKER_NAME+" TEXT,"+MARKER_DES+" TEXT,"+MARKER_LAT+" TEXT,"+MARKER_LNG+" TEXT,"+MARKER_TYPE+" TEXT)";
        db.execSQL(CREATE_MARKER_TABLE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all four tables and recreates them, so stored points, statuses,
        // details and markers are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_ID);
        db.execSQL("DROP TABLE IF EXISTS "+ROUTEDETAILS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+MARKER_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Does not close the database itself, so many points can be written in a row over one
     * connection; it reopens it only if another method closed it. The doubles go into TEXT columns
     * and are stored as text.
     */
    public void addPoint(int route_id,int id,double latitude,double longitude,double distance){
        ContentValues values=new ContentValues();
        values.put(ROUTE_ID,route_id);
        values.put(ID,id);
        values.put(LAT,latitude);
        values.put(LON,longitude);
        values.put(DISTANCE,distance);

        // Other methods call db.close() on the helper's database, which can leave this handle
        // closed between points.
        if(!db_addpoint.isOpen())
            db_addpoint=this.getWritableDatabase();
        db_addpoint.insert(TABLE_NAME,null,values);
    }
    public void open_addPointDB(){
        db_addpoint=this.getWritableDatabase();
    }
    public void close_addPointDB(){
        db_addpoint.close();
    }

    /**
     * Each element is {latitude, longitude, distance} for one point, ordered by id; a route with
     * no points gives an empty list. The coordinates are parsed back from TEXT with
     * Double.parseDouble, so a non-numeric value there throws NumberFormatException.
     */
    public List<double[]> getRoute(int route_id){
        List<double[]> route=new ArrayList<double[]>();
        String query="SELECT * FROM "+TABLE_NAME+" WHERE route_id = "+route_id+" ORDER BY "+ID+" ASC";
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.rawQuery(query,null);
        if(cursor.moveToFirst())
            do {
                double temp[]=new double[3];
                temp[0]=Double.parseDouble(cursor.getString(2));
                temp[1]=Double.parseDouble(cursor.getString(3));
                temp[2]=cursor.getDouble(4);
                route.add(temp);
            }while (cursor.moveToNext());
        cursor.close();

        return route;
    }

    /**
     * Lists each route_id that has at least one row in routes, once each. Routes present only in
     * ROUTEDETAILS or MARKERS do not appear.
     */
    public List<Integer> getListOfUnSavedRoute(){
        List<Integer> routeList=new ArrayList<>();
        String query="SELECT DISTINCT "+ROUTE_ID+" FROM "+TABLE_NAME+" ORDER BY "+ID+" ASC";
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.rawQuery(query,null);
        if(cursor.moveToFirst())
            do {
               routeList.add(cursor.getInt(0));
            }while (cursor.moveToNext());
        cursor.close();

        return routeList;
    }

    /**
     * Adds up the distance column of every point of the route. For example, points with 0.25, 0.5
     * and 1.0 give 1.75; a route with no points gives 0.
     */
    public double getDistanceofRoute(int route_id){
        double distance = 0;
        String query="SELECT "+DISTANCE+" FROM "+TABLE_NAME+" WHERE route_id = "+route_id+" ORDER BY "+ID+" ASC";
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.rawQuery(query,null);
        if(cursor.moveToFirst())
            do {
                distance += cursor.getDouble(0);
            }while (cursor.moveToNext());
        cursor.close();

        return distance;
    }
    /**
     * Points and status rows are always removed; details and markers go only when union_status is
     * true, so with false a route's name and markers survive.
     */
    public void deleteRoute(int route_id,boolean union_status){
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete(TABLE_NAME, ROUTE_ID + " = ?",new String[] { String.valueOf(route_id) });
        db.delete(TABLE_NAME_ID, ROUTE_ID + " = ?",new String[] { String.valueOf(route_id) });
        if(union_status) {
            db.delete(ROUTEDETAILS_TABLE_NAME, ROUTE_ID + " = ?", new String[]{String.valueOf(route_id)});
            db.delete(MARKER_TABLE_NAME, ROUTE_ID + " = ?", new String[]{String.valueOf(route_id)});
        }
        db.close();
    }

    /**
     * Clears only the routes table; routeids, ROUTEDETAILS and MARKERS keep their rows, and the
     * database is left open.
     */
    public void deleteAll(){
        SQLiteDatabase db=this.getWritableDatabase();
        db.execSQL("DELETE from "+TABLE_NAME);
    }

    /**
     * routeids has no key, so calling this twice for one route stores two rows; getRouteStatus
     * then reads whichever row the query returns first.
     */
    public void addRouteStatus(int route_id,int status){
        ContentValues values=new ContentValues();
        values.put(ROUTE_ID,route_id);
        values.put(STATUS,status);
        SQLiteDatabase db=this.getWritableDatabase();
        db.insert(TABLE_NAME_ID,null,values);
    }
    /**
     * Returns 0 when the route has no status row, so a missing row and a stored 0 look the same to
     * the caller.
     */
    public int getRouteStatus(int route_id){
        String query="SELECT "+STATUS+" FROM "+TABLE_NAME_ID+" WHERE route_id = "+route_id;
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor c = db.rawQuery(query, null);
        boolean hasRow = c.moveToFirst();
        int columnCount = c.getColumnCount();
        int temp = 0;
        if (hasRow && columnCount > 0) {
            temp = c.getInt(0);
        }
        Log.d("status",temp+"-- 1 for online routes");
        c.close();
        return temp;
    }
    /**
     * replace deletes any row with the same route_id primary key before inserting, so this works
     * as insert-or-overwrite.
     */
    public void addRouteDetails(int route_id, String code, String name, String description) {
        ContentValues values=new ContentValues();
        values.put(ROUTE_ID,route_id);
        values.put(ROUTECODE,code);
        values.put(ROUTENAME,name);
        values.put(ROUTEDESCRIPTION,description);
        SQLiteDatabase db=this.getWritableDatabase();
        db.replace(ROUTEDETAILS_TABLE_NAME,null,values);
        db.close();
    }

    /**
     * Returns route_id#code#name#description#distance. For example, route 7 with "A1", "Main",
     * "desc" and 1.75 km of points gives "7#A1#Main#desc#1.750 Km". Without a details row the
     * three fields are empty: "7####1.750 Km". String.format uses the default locale, so the
     * decimal separator may be a comma.
     */
    public String getRouteDetails(int route_id){
        String query="SELECT * FROM "+ROUTEDETAILS_TABLE_NAME+" WHERE route_id = "+route_id;
        SQLiteDatabase db=getReadableDatabase();
        Cursor cursor=db.rawQuery(query,null);
        String code="",name="",des="";
        double distance = 0;
        distance = getDistanceofRoute(route_id);
        String distStr = String.format("%.3f Km",distance);
        if(cursor.moveToFirst() && cursor.getCount() > 0){
            code = cursor.getString(cursor.getColumnIndex(ROUTECODE));
            name = cursor.getString(cursor.getColumnIndex(ROUTENAME));
            des = cursor.getString(cursor.getColumnIndex(ROUTEDESCRIPTION));
        }
        cursor.close();
        return route_id+"#"+code+"#"+name+"#"+des+"#"+distStr;
    }

    /**
     * Returns true whenever update throws nothing, including when no row has that route_id,
     * because the affected-row count is not examined.
     */
    public boolean editRouteDetails(int route_id, String code, String name, String description){
        ContentValues values=new ContentValues();
        values.put(ROUTE_ID,route_id);
        values.put(ROUTECODE,code);
        values.put(ROUTENAME,name);
        values.put(ROUTEDESCRIPTION,description);
        boolean temp=false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update(ROUTEDETAILS_TABLE_NAME, values, ROUTE_ID + " = ?", new String[]{String.valueOf(route_id)});
            db.close();
            temp= true;
        }catch (Exception e){
            Log.d("DBhelper",e.toString());
        }
        return temp;
    }

    /**
     * Returns the new markerid, or -1 when SQLiteDatabase.insert fails.
     */
    public long addMarker(int route_id, String name, String des, String type, String x, String y) {
        ContentValues values=new ContentValues();
        values.put(ROUTE_ID,route_id);
        values.put(MARKER_NAME,name);
        values.put(MARKER_DES,des);
        values.put(MARKER_TYPE,type);
        values.put(MARKER_LAT,x);
        values.put(MARKER_LNG,y);
        SQLiteDatabase db=this.getWritableDatabase();
        long id=db.insert(MARKER_TABLE_NAME,null,values);
        db.close();
        return id;
    }

    /**
     * Records are joined with "&&" and fields with "#" in the order id, description, name, type,
     * x, y; note that description comes before name. A route without markers gives "". A '#' or
     * "&&" inside a field would shift the caller's split.
     */
    public String getMarkerDetails(int route_id){
        String query="SELECT * FROM "+MARKER_TABLE_NAME+" WHERE route_id = "+route_id;
        SQLiteDatabase db=getReadableDatabase();
        Cursor cursor=db.rawQuery(query,null);
        String markerlist = "";
        if(cursor.moveToFirst() && cursor.getCount() > 0){
            do {
                String id = cursor.getString(cursor.getColumnIndex(MARKER_ID));
                String name = cursor.getString(cursor.getColumnIndex(MARKER_NAME));
                String des = cursor.getString(cursor.getColumnIndex(MARKER_DES));
                String type = cursor.getString(cursor.getColumnIndex(MARKER_TYPE));
                String x = cursor.getString(cursor.getColumnIndex(MARKER_LAT));
                String y = cursor.getString(cursor.getColumnIndex(MARKER_LNG));
                // The first record gets no leading "&&", so the string never starts with a
                // separator.
                if(markerlist.isEmpty()) {
                    markerlist = id + "#" + des + "#" + name + "#" + type + "#" + x+ "#" + y;
                }
                else{
                    markerlist += "&&" + id + "#" + des + "#" + name + "#" + type + "#" + x+ "#" + y;
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        return markerlist;
    }

    /**
     * Changes only markerX and markerY of the marker with this id; like editRouteDetails, it
     * returns true even when no row matched.
     */
    public boolean editOfflineMarkerPos(long id, String x, String y){
        ContentValues values=new ContentValues();
        values.put(MARKER_LAT,x);
        values.put(MARKER_LNG,y);
        boolean temp=false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update(MARKER_TABLE_NAME, values, MARKER_ID + " = ?", new String[]{String.valueOf(id)});
            db.close();
            temp= true;
        }catch (Exception e){
            Log.d("DBhelper",e.toString());
        }
        return temp;
    }

    public void deleteMarker(long id) {
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete(MARKER_TABLE_NAME, MARKER_ID + " = ?",new String[] { String.valueOf(id) });
        db.close();
    }

    /**
     * Removes every marker of the route but leaves its points, status and details; deleteRoute
     * with union_status true also clears markers.
     */
    public void deleteMarkersOfRoute(int route_id) {
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete(MARKER_TABLE_NAME, ROUTE_ID + " = ?", new String[] { String.valueOf(route_id) });
        db.close();
    }
}
