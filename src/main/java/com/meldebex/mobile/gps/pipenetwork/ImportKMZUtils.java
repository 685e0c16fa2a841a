package com.meldebex.mobile.gps.pipenetwork;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a KML file off the UI thread. Every coordinates element with more than one tuple becomes
 * a saved route.
 */
public class ImportKMZUtils extends AsyncTask<String, Void, Void> {
    Boolean isComplete = false;
    String kmzPath;
    String kmlPath;
    Vector<PolylineOptions> path;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        path = new Vector<>();
        kmzPath = "";
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // params[0] is the KML file that gets parsed. The optional params[1] is the source KMZ
            // path, and only when it is given does onPostExecute rename and delete files.
            if (params.length > 1) {
                kmzPath = params[1];
                kmlPath = params[0];
            }

            FileInputStream fstream = new FileInputStream(params[0]);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document where the parser supports it
            try {
                // Turns off external entity expansion. If the parser lacks these features, a
                // warning is logged and parsing goes on.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                Log.w("ImportKMZUtils", e.toString());
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            try {
                doc = db.parse(fstream);
            } finally {
                fstream.close();
            }
            if (doc == null)
                return null;

            NodeList nl = doc.getElementsByTagName("coordinates");
            for (int s = 0; s < nl.getLength(); s++) {
                Node fstNode = nl.item(s);
                String coordinate = fstNode.getFirstChild().getNodeValue().trim();
                // KML tuples are "lon,lat[,alt]", separated by any whitespace, and LatLng takes
                // latitude first. A single tuple (a point) is skipped.
                String[] coordinatesArr = coordinate.split("\\s+");
                Vector<LatLng> point = new Vector<LatLng>();
                if (coordinatesArr.length > 1) {
                    for (int m = 0; m < coordinatesArr.length; m++) {
                        point.add(new LatLng(Double.parseDouble(coordinatesArr[m].split(",")[1]), Double.parseDouble(coordinatesArr[m].split(",")[0])));
                    }

                    // For a LineString, the grandparent is its Placemark, whose direct name and
                    // description children label the route. Both stay "" when absent.
                    NodeList nodeList = nl.item(s).getParentNode().getParentNode().getChildNodes();
                    String name ="", description="" ;
                    for(int i=0; i<nodeList.getLength(); i++) {
                        if(nodeList.item(i).getNodeName().equals("name"))
                            name = nodeList.item(i).getTextContent();
                        if(nodeList.item(i).getNodeName().equals("description"))
                            description = nodeList.item(i).getTextContent();

                    }
                       saveRouteToDB(point, name, description);
                }


            }

            // Reached only if every element parsed. An exception stops the loop, but routes saved
            // before it remain.
            isComplete = true;
        } catch (Exception e) {
            isComplete = false;
            Log.e("ImportKMZUtils", e.toString() + "\nkmlpath " + kmlPath + "\nkmzpath" + kmzPath);
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Base name is the path up to the first '.' in the file name. The .zip is renamed back
        // to .kmz, and the extracted KML and the base-named file are deleted.
        if (!kmzPath.isEmpty()) {
            String kmzFileName = kmzPath.substring(0, kmzPath.indexOf(".", kmzPath.lastIndexOf(File.separator)));
            renameBackToKMZ(kmzFileName + ".zip");
            new File(kmlPath).delete();
            new File(kmzFileName).delete();

        }


        MainActivity.showToastMessage(isComplete);
    }

    private void renameBackToKMZ(String s) {
        File file = new File(s);
        String fname = file.getName();
        fname = fname.substring(0, fname.indexOf("."));
        File newFile = new File(file.getParent() + File.separator + fname + ".kmz");
        Boolean isSuccess = file.renameTo(newFile);
        if (isSuccess)
            Log.d("Renamed", "Zip to Kmz " + newFile.getPath());
    }
    /**
     * Number of a new unsaved route (imported or recorded): the current count of unsaved routes, or
     * the next number above it that no unsaved route holds, so no kept route is deleted.
     */
    public static int newRouteNumber() {
        List<Integer> unsaved = MainActivity.DB.getListOfUnSavedRoute();
        int routeNum = unsaved.size();
        while (unsaved.contains(routeNum)) {
            routeNum++;
        }
        return routeNum;
    }

    /**
     * The route takes newRouteNumber(); anything left under that number is deleted first. The first
     * point is always stored, and later points only when their distance from the previous point is
     * above 0. posNum still advances for skipped points.
     */
    private void saveRouteToDB(Vector<LatLng> mVector, String name, String description) {

        double prevLat = 0, prevLong = 0;
        double distancebwPoints;

        int routeNum = newRouteNumber();

        Log.d("Saving Route", "ID=" + routeNum + " Name=" + name);

        MainActivity.DB.deleteRoute(routeNum, true);
        MainActivity.DB.open_addPointDB();
        int posNum = 0;
        for (LatLng ll : mVector) {
            double latitude = ll.latitude;
            double longitude = ll.longitude;
            if (prevLat != 0 && prevLong != 0) {
                CalculateDistance ds = new CalculateDistance();
                distancebwPoints = ds.getDistancebwPoints(latitude, longitude, prevLat, prevLong);
            } else {
                distancebwPoints = 0;
            }

            if (distancebwPoints > 0)
                MainActivity.DB.addPoint(routeNum, posNum, latitude, longitude, distancebwPoints);
            else if (posNum + 1 == 1 && distancebwPoints == 0) //first point
                MainActivity.DB.addPoint(routeNum, posNum, latitude, longitude, distancebwPoints);
            posNum++;
            prevLong = longitude;
            prevLat = latitude;
        }

        MainActivity.DB.close_addPointDB();
        // Status 0 is written after all points. Details are added only when the route has a name.
        MainActivity.DB.addRouteStatus(routeNum, 0);
        if(!name.isEmpty())
            MainActivity.DB.addRouteDetails(routeNum, "",name, description);

    }

}
