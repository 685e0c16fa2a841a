/*
 * Runs one HTTP GET off the main thread and hands the first line of the reply to a screen-specific
 * static callback chosen by a tag. A caller builds the task with a Context and calls execute with
 * three strings: the URL, a direction word (send or receive), and a request tag. doInBackground
 * reads the reply and joins reply, direction and tag into one string with double underscores.
 * onPostExecute, which AsyncTask runs on the UI thread, splits that string apart and compares
 * direction and tag with fixed literals to pick the handler. Failures take the same route with an
 * empty reply slot, so handlers receive an empty string rather than an exception, and the Context
 * is used only by the error dialog in showerror.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddDrawingMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddIncidents;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddJunction;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddLocation;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddLoop;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddPatchMarker;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Clusters;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Connections;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Dashboard;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Incidents;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.NetworkDesignList;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Route;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each instance carries a single request and, like any AsyncTask, can be executed only once, so
 * every call needs a new RequestData. The Void progress type means no intermediate updates are
 * published while the request runs.
 */
public class RequestData extends AsyncTask<String, Void, String> {


    /**
     * Reads strings[0] as the URL, strings[1] as the direction and strings[2] as the tag, so
     * execute needs at least three values or indexing fails on the worker thread. On the paths
     * handled here the result is reply__direction__tag on success and __direction__tag__error on
     * failure, and onPostExecute relies on that index layout.
     */
    @Override
    protected String doInBackground(String... strings) {
        String result = null;
        URL url = null;
        try {
            // new URL rejects bad syntax or an unknown protocol with MalformedURLException, so the
            // first catch produces an error result before any network work is attempted.
            url = new URL(strings[0]);
            // openConnection does not connect yet; the connection is made when getInputStream is
            // called, which is why setting the timeouts afterwards still takes effect.
            URLConnection con = url.openConnection();
            con.setConnectTimeout(15000); //set the timeout time 15sec
            // Connect and read timeouts are separate limits and the read limit applies to each
            // blocking read, so a request can last past 15 seconds: a 12 s connect followed by a
            // read that waits 14 s totals 26 s without either timeout firing. An expired timeout
            // raises SocketTimeoutException, which is an IOException and ends in the second catch.
            con.setReadTimeout(15000);
            // Bytes are decoded with the platform default charset. getInputStream is where
            // connection failures surface, and for an http URL an error status such as 404 also
            // makes it throw an IOException here.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            try {
                // Only the first line of the body is kept; anything after the first line break is
                // dropped, so the server has to send its whole reply on one line. readLine returns
                // null for an empty body.
                line = bufferedReader.readLine();
            } finally {
                // Closing in finally releases the stream even when readLine throws; that
                // IOException still reaches the outer catch.
                bufferedReader.close();
            }
            // The reply must not contain a double underscore, because onPostExecute splits on it.
            // For example, reply a__b with send and path gives a__b__send__path, which splits to
            // a, b, send, path, so index 1 is b and neither direction branch matches.
            if(line!=null) {
                String everything = line;
                result = everything + "__" + strings[1] + "__" + strings[2];; //__receive or __send and path or allclusters and so on...
            }
            else {
                // An empty body still gives three parts with an empty first one:
                // __receive__allroutes splits to an empty string, receive and allroutes. Handlers
                // that test length() > 0 treat this the same way as a failure.
                result = "__" + strings[1] + "__" + strings[2];
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // The exception text becomes a fourth part after the tag, so index 0 stays empty and
            // indices 1 and 2 still hold direction and tag. onPostExecute never reads index 3, so
            // the error text reaches only the stack trace printed above, not the handlers.
            result = "__" + strings[1] + "__" + strings[2] + "__" + e.toString(); // error in url, __send, __path, __error message
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // Timeouts, refused connections and HTTP error statuses all land here and yield the
            // same layout as a malformed URL.
            result =  "__" + strings[1] + "__" + strings[2] +"__" + e.toString(); // error in url, __send, __path, __error message
            return result;
        }

        // Reached only when the request succeeded, since both catch blocks return early.
        return result;
    }

    /**
     * AsyncTask calls this on the UI thread after doInBackground returns, which lets the static
     * handlers and showerror touch views and dialogs directly. It is not called for a task that
     * was cancelled.
     */
    @Override
    protected void onPostExecute(String response) {
        if(response != null) {
            // split drops trailing empty strings but keeps a leading one, so a failed or empty
            // reply yields an empty index 0. Direction and tag therefore have to be non-empty: an
            // empty tag would leave only two elements and resultArray[2] would fail.
            String[] resultArray = response.split("__");
            // Logs reply, direction and tag under the Result tag; this line also needs at least
            // three elements.
            Log.d("Result",resultArray[0] + " - " + resultArray[1] + " - " + resultArray[2]);

            // Each tag test in this branch is a separate if, not else-if, so the tag is compared
            // with every literal in turn. A tag that matches none of them is silently ignored, and
            // equals is case-sensitive, so tags must match exactly.
            if(resultArray[1].equals("send")) { //data is send to server
                Log.d("Result",resultArray[2]);
                if(resultArray[2].equals("path")) {
                    // An empty index 0 covers both an empty body and every failure, so
                    // SavePathActivity.response gets the reply only when the server actually sent
                    // text; otherwise SavePathActivity shows its own error.
                    if(resultArray[0].length() > 0){ //if response data is received from server
                        SavePathActivity.response(resultArray[0]);
                    }
                    else {
                        SavePathActivity.showerror("Error", "Unable to save data");
                    }
                }

                // From here on, send handlers receive resultArray[0] without a length check, so
                // each one must cope with an empty string standing for an empty body or a failed
                // request.
                if(resultArray[2].equals("addCluster")) {
                    AddClustersActivity.response(resultArray[0]);
                }

                if(resultArray[2].equals("deleteCluster")) {
                    // Unlike the other send handlers, Clusters.response takes a label string ahead
                    // of the reply.
                    Clusters.response("delete Cluster",resultArray[0]);
                }

                if(resultArray[2].equals("editCluster")) {
                    // addCluster and editCluster both reach AddClustersActivity but through
                    // different methods, so the tag the caller passes decides whether response or
                    // editResponse handles the reply.
                    AddClustersActivity.editResponse(resultArray[0]);
                }

                if(resultArray[2].equals("deleteRoute")) {
                    // deleteRoute here and deleteRouteFromMap further down deliver the same kind
                    // of reply to Route or to ViewInfoMarker; the caller's tag picks which screen
                    // reacts.
                    Route.routeDeletedResponse(resultArray[0]);
                }

                //On adding route under cluster
                if(resultArray[2].equals("setRoutesToCluster")) {
                    // Cluster membership uses four tags with different receivers:
                    // setRoutesToCluster, removeFromCluster, removeRouteFromCluster and
                    // AddToClusterRoute.
                    AddRouteToCluster.addRouteResponse(resultArray[0]);
                }
                if(resultArray[2].equals("removeFromCluster")) {
                    // removeFromCluster goes to ShowRoutesUnderCluster while
                    // removeRouteFromCluster below goes to Route; the two tags differ by one word,
                    // so a caller must use the exact tag for its screen.
                    ShowRoutesUnderCluster.removeFromClusterResponse(resultArray[0]);
                }
                if(resultArray[2].equals("setCabletoRoute")) {
                    AddCableActivity.setCabletoRouteResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteCables")) {
                    ViewCablesUnderRoute.deleteCableResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteClustersRoutes")) {
                    Clusters.deleteClustersAndRouteResponse(resultArray[0]);
                }
                if(resultArray[2].equals("setCableType")) {
                    AddCableType.responseAddCableTypes(resultArray[0]);
                }
                if(resultArray[2].equals("deleteCableType")) {
                    ManageCableType.deleteCableTypeResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveIncident")) {
                    // FragmentAddIncidents gets this save reply here and four populateSpinner
                    // replies in the receive branch.
                    FragmentAddIncidents.saveIncidentResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteIncident")) {
                    // deleteIncident and deleteIncidentFromMap, and likewise statusChangeIncident
                    // and statusChangeFromDialogue, are pairs that send the same kind of reply to
                    // different classes.
                    Incidents.incidentDeletedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteIncidentFromMap")) {
                    ViewIncidentMarker.incidentDeletedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("statusChangeIncident")) {
                    Incidents.incidentStatusChangedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("statusChangeFromDialogue")) {
                    ChangeIncidentStatus.incidentStatusChangedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("modifyIncident")) {
                    ViewIncidentMarker.incidentCommonResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveUser")) {
                    AddUserActivity.responseAddUser(resultArray[0]);
                }
                if(resultArray[2].equals("deleteUser")) {
                    ManageUsers.deleteUserResponse(resultArray[0]);
                }
                if(resultArray[2].equals("userStatusChange")) {
                    ManageUsers.userStatusChangedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveJunction")) {
                    // Junction saves go to FragmentAddJunction, while the two deletes below split
                    // between Connections and ViewJunctionActivity.
                    FragmentAddJunction.saveJunctionResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteJunction")) {
                    Connections.deleteJunctionResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteJunctionFromMap")) {
                    ViewJunctionActivity.deleteJunctionResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveJunctionDevices")) {
                    // DrawingActivity saves devices and connections as two separate requests, each
                    // with its own tag and handler; the receive tags junctionDevices and
                    // junctionConnections load them back the same way.
                    DrawingActivity.responseSaveSpriteData(resultArray[0]);
                }
                if(resultArray[2].equals("saveJunctionConnections")) {
                    DrawingActivity.responseSaveConnectionData(resultArray[0]);
                }
                if(resultArray[2].equals("deleteRouteFromMap")) {
                    ViewInfoMarker.routeDeletedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("updateRouteDetails")) {
                    // SavePathActivity handles three send tags (path, updateRouteDetails,
                    // saveSplitRouteDetails) and routeDetailsForEdit in the receive branch.
                    SavePathActivity.updateRouteResponse(resultArray[0]);
                }
                if(resultArray[2].equals("changePassword")) {
                    ChangePassword.passwordChangeResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveLocation")) {
                    FragmentAddLocation.saveLocationResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteLocationFromMap")) {
                    ViewLocationMarker.deleteLocationResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteImage")) {
                    AddDeviceDecription.deleteImageResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteDeviceAndImage")) {
                    GameView.imageDeletedResponse(resultArray[0]);
                }
                // AddNewDevice starts with a capital letter, unlike most tags here; because equals
                // is case-sensitive, the caller has to send it with exactly this spelling.
                if(resultArray[2].equals("AddNewDevice")) {
                    AddNewDevices.responseAddNewDevice(resultArray[0]);
                }
                if(resultArray[2].equals("deleteDeviceFromMaster")) {
                    ManageDevices.deleteDeviceResponse(resultArray[0]);
                }

                if(resultArray[2].equals("deleteOrgFromMaster")) {
                    // ManageOrganizations receives four send tags: deleteOrgFromMaster,
                    // changeStatusFromMaster, extendValidityFromMaster and
                    // buyExtraUsersFromMaster.
                    ManageOrganizations.deleteOrgResponse(resultArray[0]);
                }

                if(resultArray[2].equals("assignDevicesToOrg")) {
                    AddDeviceToOrg.responseAssignDevicesToOrgId(resultArray[0]);
                }
                if(resultArray[2].equals("deleteIncidentType")) {
                    ManageIncidentTypes.deleteIncidentTypeResponse(resultArray[0]);
                }
                if(resultArray[2].equals("setIncidentType")) {
                    AddIncidentType.responseAddIncidentTypes(resultArray[0]);
                }
                if(resultArray[2].equals("setNewOrg")) {
                    AddNewOrg.responseNewOrg(resultArray[0]);
                }
                if(resultArray[2].equals("changeStatusFromMaster")) {
                    ManageOrganizations.changeStatusResponse(resultArray[0]);
                }
                if(resultArray[2].equals("updatePasswordFromMaster")) {
                    ResetAdminPassword.resetPwdResponse(resultArray[0]);
                }
                if(resultArray[2].equals("loadAdminFromMaster")) {
                    ResetAdminPassword.loadDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("assignMsgToOrg")) {
                    SetMessageToOrg.responseAssignMsgToOrgId(resultArray[0]);
                }
                if(resultArray[2].equals("extendValidityFromMaster")) {
                    ManageOrganizations.extendValidityResponse(resultArray[0]);
                }
                if(resultArray[2].equals("extendValidityFromPurchase")) {
                    // The FromPurchase tags go to LicenseDetails, RegisterNewOrgByPayment and
                    // BuyExtraUsers, while their FromMaster counterparts go to ManageOrganizations
                    // and AddNewOrg.
                    LicenseDetails.extendValidityResponse(resultArray[0]);
                }
                if(resultArray[2].equals("createOrgFromPurchase")) {
                    RegisterNewOrgByPayment.createNewOrgResponse(resultArray[0]);
                }
                if(resultArray[2].equals("buyExtraUsersFromPurchase")) {
                    BuyExtraUsers.buyExtraUsersResponse(resultArray[0]);
                }
                if(resultArray[2].equals("checkForUserName")) {
                    // Availability checks come in pairs: the tag without the Master suffix reaches
                    // RegisterNewOrgByPayment and the one with it reaches AddNewOrg, for both user
                    // names and referral codes.
                    RegisterNewOrgByPayment.responseAvailability(resultArray[0]);
                }
                if(resultArray[2].equals("checkForUserNameMaster")) {
                    AddNewOrg.responseAvailability(resultArray[0]);
                }
                if(resultArray[2].equals("checkForReferralCode")) {
                    RegisterNewOrgByPayment.refCodeResponseAvailability(resultArray[0]);
                }
                if(resultArray[2].equals("checkForReferralCodeMaster")) {
                    AddNewOrg.refCodeResponseAvailability(resultArray[0]);
                }
                if(resultArray[2].equals("failedPurchaseReq")) {
                    // LoginActivity gets two send replies here and login and resetPasswordLogin
                    // replies in the receive branch.
                    LoginActivity.failedPurchaseResponse(resultArray[0]);
                }
                if(resultArray[2].equals("errorReportPurchase")) {
                    LoginActivity.errorReportResponse(resultArray[0]);
                }
                if(resultArray[2].equals("routeDetailsForDeletion")) {
                    Route.detailsOfDeletingRouteResponse(resultArray[0]);
                }
                if(resultArray[2].equals("routeDetailsForDeletionFromMap")) {
                    ViewInfoMarker.detailsOfDeletingRouteResponse(resultArray[0]);
                }
                if(resultArray[2].equals("assignDevicesToOrgType")) {
                    AssignDeviceToOrgType.responseAssignDevicesToOrgType(resultArray[0]);
                }
                if(resultArray[2].equals("assignUsageRequest")) {
                    // UsageStatus handles assignUsageRequest and ignoreUsageRequest here and four
                    // load tags in the receive branch.
                    UsageStatus.assignUsageResponse(resultArray[0]);
                }
                if(resultArray[2].equals("ignoreUsageRequest")) {
                    UsageStatus.ignoreUsageResponse(resultArray[0]);
                }
                if(resultArray[2].equals("reposMarker")) {
                    // reposMarker sends the reply to FragmentHome, which also receives most of the
                    // map-wide lists in the receive branch.
                    FragmentHome.saveMarkerPosResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveLoopMarker")) {
                    FragmentAddLoop.saveLoopResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deleteLoopFromMap")) {
                    ViewLoopMarker.deleteLoopResponse(resultArray[0]);
                }
                if(resultArray[2].equals("setDealerAllotment")) {
                    AddDealerAllotment.responseAddAllotment(resultArray[0]);
                }
                if(resultArray[2].equals("deleteAllotment")) {
                    DealerAllotment.deleteAllotmentResponse(resultArray[0]);
                }
                if(resultArray[2].equals("setPaymentStatus")) {
                    DealerSalesLog.setSalesPaymentStatusResponse(resultArray[0]);
                }
                if(resultArray[2].equals("buyExtraUsersFromMaster")) {
                    ManageOrganizations.buyExtraUsersResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveNetworkDesign")) {
                    // saveNetworkDesign goes to SaveNetworkDesign, while the three
                    // saveNetworkDesign tags that follow, with a suffix, go to
                    // AdvancedNetworkDesign.
                    SaveNetworkDesign.responseSaveDesign(resultArray[0]);
                }
                if(resultArray[2].equals("deleteNetworkDesign")) {
                    NetworkDesignList.deleteNetworkDesignResponse(resultArray[0]);
                }
                if(resultArray[2].equals("broadcastMsgToAll")) {
                    BroadcastMessage.responseSendMsgToAll(resultArray[0]);
                }
                if(resultArray[2].equals("removeRouteFromCluster")) {
                    Route.removeFromClusterResponse(resultArray[0]);
                }
                if(resultArray[2].equals("AddToClusterRoute")) {
                    AddToCluster.addRouteToClusterResponse(resultArray[0]);
                }
                if(resultArray[2].equals("savePatchMarker")) {
                    FragmentAddPatchMarker.savePatchResponse(resultArray[0]);
                }
                if(resultArray[2].equals("deletePatchFromMap")) {
                    ViewPatchMarker.deletePatchResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveGeneralSettings")) {
                    OneTimeSettings.saveGeneralSettingsResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveSplitRouteDetails")) {
                    SavePathActivity.saveSpiltRouteResponse(resultArray[0]);
                }
                if(resultArray[2].equals("saveNetworkDesignDevices")) {
                    // AdvancedNetworkDesign stores devices, connections and name with description
                    // as three requests with separate tags; the AdvNetworkDesign receive tags load
                    // the matching data.
                    AdvancedNetworkDesign.responseSaveSpriteData(resultArray[0]);
                }
                if(resultArray[2].equals("saveNetworkDesignConnections")) {
                    AdvancedNetworkDesign.responseSaveConnectionData(resultArray[0]);
                }
                if(resultArray[2].equals("saveNetworkDesignNameAndDes")) {
                    AdvancedNetworkDesign.responseSaveDeignNameAndDes(resultArray[0]);
                }
            }

            else if(resultArray[1].equals("receive")) { //data is received from server
                if(resultArray[2].equals("path")) {
                    if(resultArray[0].length() > 0){ //if response data is received from server
                        FragmentHome.receivePathCoords("PathName" + "&@&" + "#3F51B5" + "&@&" + "4" + "&@&" + "9.538654" + "@&@" + "76.886516" + "&@&" + "9.585627" + "@&@" + "76.886811" + "&@&" + "9.598264" + "@&@" + "76.896164");
                    }
                    else {
                        // Unlike the send path branch, this uses the task's own showerror, so the
                        // Context given to the constructor must be able to host an AlertDialog,
                        // such as an Activity.
                        showerror("Error","Unable to load data from server");
                    }
                }
                if(resultArray[2].equals("allclusters")) {
                    // Passes a fixed label before the reply, as the deleteCluster send handler
                    // does.
                    Clusters.allClustersResponse("load Clusters",resultArray[0]);
                }
                if(resultArray[2].equals("getAllRoutes")) {
                    Route.allRoutesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allroutes")) {
                    if(resultArray[0].length() > 0){ //if response data is received from server
                        // allroutes is one of the few tags that screens its reply: an empty one is
                        // replaced by the literal Failed, so ShowRoutesUnderCluster.response never
                        // sees an empty string and has to test for that word instead.
                        ShowRoutesUnderCluster.response(resultArray[0]);
                    }
                    else {
                        ShowRoutesUnderCluster.response("Failed");
                    }
                }
                if(resultArray[2].equals("allOrphanRoutes")) {
                    // getAllRoutes and allOrphanRoutes both go to Route but through different
                    // methods, and allOrphanRoutesWithCheckBox sends its list to
                    // AddRouteToCluster.
                    Route.response(resultArray[0]);
                }
                if(resultArray[2].equals("routeDetails")) {
                    MainActivity.routeDetailsResponse(resultArray[0]);
                }
                if(resultArray[2].equals("clusterRouteDetails")) {
                    ShowRoutesUnderCluster.routeDetailsResponse_cluster(resultArray[0]);
                }
                if(resultArray[2].equals("multipleRoutes")) {
                    FragmentHome.multipleRoutesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allOrphanRoutesWithCheckBox")) {
                    AddRouteToCluster.response(resultArray[0]);
                }
                if(resultArray[2].equals("routeCodes")) {
                    Clusters.getRouteidResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allcables")) {
                    ViewCablesUnderRoute.allCablesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getCableData")) {
                    AddCableActivity.loadCableDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allCableTypes")) {
                    ManageCableType.responseAllCableTypes(resultArray[0]);
                }
                if(resultArray[2].equals("getCableTypeData")) {
                    AddCableType.loadCableTypeDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateSpinnerRoutes")) {
                    // Each of the four incident form spinners is filled by its own request and
                    // tag, all handled by FragmentAddIncidents.
                    FragmentAddIncidents.routesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateSpinnerCables")) {
                    FragmentAddIncidents.cablesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateSpinnerIncidentType")) {
                    FragmentAddIncidents.incidentTypeResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateSpinnerUser")) {
                    FragmentAddIncidents.usersResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateSpinnerChangeStatusUser")) {
                    ChangeIncidentStatus.usersResponse(resultArray[0]);
                }
                if(resultArray[2].equals("incidentPopulateStatusChange")) {
                    ChangeIncidentStatus.loadIncidentDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getResolved")) {
                    // Incidents receives its resolved, attended and unattended lists as three
                    // separate replies.
                    Incidents.resolvedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getAttended")) {
                    Incidents.attendedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getUnattended")) {
                    Incidents.unattendedResponse(resultArray[0]);
                }
                if(resultArray[2].equals("incidentDataforEdit")) {
                    // AddMarkerActivity loads edit data for five marker kinds through separate
                    // tags: incidents, junctions, locations, loops and patches.
                    AddMarkerActivity.loadIncidentDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("multipleIncidents")) {
                    FragmentHome.multipleIncidentsResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allUsers")) {
                    ManageUsers.responseAllUsers(resultArray[0]);
                }
                if(resultArray[2].equals("getUserDataEdit")) {
                    AddUserActivity.loadUserDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("login")) {
                    // responseLogin gets the raw first line; an empty string means an empty body
                    // or a failed request, and the two cannot be told apart here because the
                    // exception text sits in index 3, which is never read.
                    LoginActivity.responseLogin(resultArray[0]);
                }
                if(resultArray[2].equals("logout")) {

                }
                if(resultArray[2].equals("populateJunctionRoutes")) {
                    FragmentAddJunction.routesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateJunctionRoutesNames")) {
                    FragmentAddJunction.routesForEditResponse(resultArray[0]);
                }
                if(resultArray[2].equals("junctionDataforEdit")) {
                    AddMarkerActivity.loadJunctionDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateSpinnerCableTypes")) {
                    AddCableActivity.cableTypeResponse(resultArray[0]);
                }
                if(resultArray[2].equals("alljunctions")) {
                    Connections.allJunctionResponse(resultArray[0]);
                }
                if(resultArray[2].equals("multipleJunctions")) {
                    FragmentHome.multipleJunctionsResponse(resultArray[0]);
                }
                if(resultArray[2].equals("junctionDevices")) {
                    // DrawingActivity loads junction devices and connections here and the device
                    // catalogue through allDevicesForMigration below.
                    DrawingActivity.responseSpriteData(resultArray[0]);
                }
                if(resultArray[2].equals("junctionConnections")) {
                    DrawingActivity.responseConnectionData(resultArray[0]);
                }
                if(resultArray[2].equals("allIncidentsByRoutes")) {
                    FragmentHome.allIncidentsByRoutesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allJunctionsByRoutes")) {
                    FragmentHome.allJunctionsByRoutesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("dashboardInfo")) {
                    Dashboard.response(resultArray[0]);
                }
                if(resultArray[2].equals("allDevices")) {
                    AddGameItem.devicesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("routeDetailsForEdit")) {
                    SavePathActivity.routeEditResponse(resultArray[0]);
                }
                if(resultArray[2].equals("locationDataforEdit")) {
                    AddMarkerActivity.loadLocationDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allLocationMarkers")) {
                    FragmentHome.locationMarkerResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateLocationMarkerRoutes")) {
                    FragmentAddLocation.routesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateDrawingMarkerRoutes")) {
                    FragmentAddDrawingMarker.DroutesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getCableUsageStatus")) {
                    AddDeviceDecription.loadCableDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("ManageDevicesMaster")) {
                    // ManageDevicesMaster and ManageOrgMaster start with capitals and must be sent
                    // with exactly that case.
                    ManageDevices.responseAllDevices(resultArray[0]);
                }
                if(resultArray[2].equals("loadExistingDevice")) {
                    AddNewDevices.responseLoadDevice(resultArray[0]);
                }
                if(resultArray[2].equals("ManageOrgMaster")) {
                    ManageOrganizations.responseAllOrg(resultArray[0]);
                }
                if(resultArray[2].equals("populateDevicesMasterList")) {
                    AddDeviceToOrg.responseAllDevices(resultArray[0]);
                }
                if(resultArray[2].equals("populateDevicesToOrgList")) {
                    AddDeviceToOrg.responseAllDevicesOfToOrgId(resultArray[0]);
                }
                if(resultArray[2].equals("manageAllIncidentTypes")) {
                    ManageIncidentTypes.responseAllIncidentTypes(resultArray[0]);
                }
                if(resultArray[2].equals("getIncidentTypeData")) {
                    AddIncidentType.loadIncidentTypeDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getOrgDataForEdit")) {
                    AddNewOrg.loadOrgDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("loadOrgMsgs")) {
                    SetMessageToOrg.responseLoadOrgMsgs(resultArray[0]);
                }
                if(resultArray[2].equals("loadOrgJnUsage")) {
                    // UsageStatus receives four separate logs, each with its own tag and handler.
                    UsageStatus.responseUsageJn(resultArray[0]);
                }
                if(resultArray[2].equals("loadOrgAPIUsage")) {
                    UsageStatus.responseUsageAPI(resultArray[0]);
                }
                if(resultArray[2].equals("loadOrgUserLog")) {
                    UsageStatus.responseUserLog(resultArray[0]);
                }
                if(resultArray[2].equals("loadOrgActivityLog")) {
                    UsageStatus.responseActivityLog(resultArray[0]);
                }
                if(resultArray[2].equals("getOrgValidity")) {
                    LicenseDetails.getOrgValidityResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateSpinnerUserTypes")) {
                    AddUserActivity.userTypeResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateDevicesMasterListForType")) {
                    AssignDeviceToOrgType.responseAllDevices(resultArray[0]);
                }
                if(resultArray[2].equals("populateDevicesOfOrgType")) {
                    AssignDeviceToOrgType.responseAllDevicesOfToOrgType(resultArray[0]);
                }
                if(resultArray[2].equals("allExecutableApis")) {
                    ExecuteAPI.apisListResponse(resultArray[0]);
                }
                if(resultArray[2].equals("selectedApiResponse")) {
                    ExecuteAPI.apiResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getDashboardVideo")) {
                    // Each help screen asks for its video id with its own tag and has its own
                    // videoIdResponse; getAdvDesignVideo at the end follows the same pattern.
                    DashboardHelpActivity.videoIdResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getMapHelpVideo")) {
                    MapHelpActivity.videoIdResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getDrawingVideo")) {
                    DrawingHelpActivity.videoIdResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateLoopMarkerCables")) {
                    FragmentAddLoop.cablesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateLoopMarkerRoutes")) {
                    FragmentAddLoop.routesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("loopDataforEdit")) {
                    AddMarkerActivity.loadLoopDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allLoopMarkers")) {
                    FragmentHome.loopMarkerResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populateMeasureCables")) {
                    MeasureActivity.cablesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("DealerAllotmentMaster")) {
                    // DealerAllotmentMaster is capitalised like the other Master tags and must
                    // match exactly.
                    DealerAllotment.responseAllAllotment(resultArray[0]);
                }
                if(resultArray[2].equals("loadDealerSales")) {
                    DealerSalesLog.responseSales(resultArray[0]);
                }
                if(resultArray[2].equals("getCreditBalance")) {

                    // getCreditBalance and getCreditBalanceAddAllotment fetch the same kind of
                    // value for two screens, AddNewOrg and AddDealerAllotment.
                    AddNewOrg.getCreditBalanceResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getCreditBalanceAddAllotment")) {

                    AddDealerAllotment.getCreditBalanceResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allDevicesForDesign")) {
                    // NetworkDesign loads its device list, the design being edited and its loss
                    // settings through three separate tags.
                    NetworkDesign.devicesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allNetworkDesigns")) {
                    NetworkDesignList.allNetworkDesignResponse(resultArray[0]);
                }

                if(resultArray[2].equals("loadNetworkDesignForEdit")) {
                    NetworkDesign.populateDesignDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("multipleFibres")) {
                    FragmentHome.multipleFibresResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allDevicesForMigration")) {
                    DrawingActivity.devicesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allCablesForTracking")) {
                    // Fibre tracking uses three tags on FibreTrackingActivity; the calculation
                    // request goes to FiberCalInputActivity.
                    FibreTrackingActivity.allCablesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getCableDataForTracking")) {
                    FibreTrackingActivity.loadCableDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("startTrackingRequest")) {
                    FibreTrackingActivity.trackingResponse(resultArray[0]);
                }
                if(resultArray[2].equals("startTrackingCalculationRequest")) {
                    FiberCalInputActivity.trackingCalculationResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allClustersAddToCluster")) {
                    // AddToCluster receives the cluster list here and the AddToClusterRoute reply
                    // in the send branch.
                    AddToCluster.allClustersResponse(resultArray[0]);
                }
                if(resultArray[2].equals("loadPatchDataforEdit")) {
                    AddMarkerActivity.loadPatchDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populatePatchMarkerCables")) {
                    // FragmentAddPatchMarker receives cables, routes and cable data through three
                    // tags, while the map-wide patch list goes to FragmentHome.
                    FragmentAddPatchMarker.cablesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("populatePatchMarkerRoutes")) {
                    FragmentAddPatchMarker.routesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getCableDataForPatchMarker")) {
                    FragmentAddPatchMarker.loadCableDataResponse(resultArray[0]);
                }
                if(resultArray[2].equals("allPatchMarkers")) {
                    FragmentHome.patchMarkerResponse(resultArray[0]);
                }
                if(resultArray[2].equals("resetPasswordLogin")) {
                    LoginActivity.resetPasswordResponse(resultArray[0]);
                }
                if(resultArray[2].equals("loadGeneralSettings")) {

                }
                if(resultArray[2].equals("loadLossPerKmSettings")) {
                    // loadLossPerKmSettings and loadLossPerKmFibreCal deliver the same kind of
                    // settings to NetworkDesign and FiberCalInputActivity.
                    NetworkDesign.generalSettingsResponse(resultArray[0]);
                }
                if(resultArray[2].equals("loadLossPerKmFibreCal")) {
                    FiberCalInputActivity.generalSettingsResponse(resultArray[0]);
                }
                if(resultArray[2].equals("junctionHealth")) {
                    // junctionHealth and cableHealth each go to their own health index screen.
                    JunctionHealthIndex.allJunctionResponse(resultArray[0]);
                }
                if(resultArray[2].equals("cableHealth")) {
                    CableHealthIndex.cableHealthResponse(resultArray[0]);
                }
                if(resultArray[2].equals("AdvNetworkDesignDevices")) {
                    // The four AdvNetworkDesign tags start with a capital and all go to
                    // AdvancedNetworkDesign.
                    AdvancedNetworkDesign.responseSpriteData(resultArray[0]);
                }
                if(resultArray[2].equals("AdvNetworkDesignConnections")) {
                    AdvancedNetworkDesign.responseConnectionData(resultArray[0]);
                }
                if(resultArray[2].equals("AdvNetworkDesignAllDevices")) {
                    AdvancedNetworkDesign.devicesResponse(resultArray[0]);
                }
                if(resultArray[2].equals("AdvNetworkDesignOneTimeSettings")) {
                    AdvancedNetworkDesign.oneTimeSettingsResponse(resultArray[0]);
                }
                if(resultArray[2].equals("getAdvDesignVideo")) {
                    DesignHelpActivity.videoIdResponse(resultArray[0]);
                }
            }
        }
    }

    /**
     * Set once by the constructor and read only by showerror.
     */
    Context context;
    /**
     * Stores the context for later use in showerror; the network request itself does not use it.
     */
    public  RequestData(Context context) {
        this.context = context;
    }
    /**
     * Builds and shows a dialog with one Dismiss button. It touches UI, so it has to run on the UI
     * thread, which holds when onPostExecute calls it.
     */
    public void showerror(String title, String message) {
        // Declared final so the anonymous click listener below can refer to the dialog and dismiss
        // it.
        final AlertDialog  alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // setButton with only a label and a listener is the older AlertDialog form that places the
        // button in the positive slot.
        alertDialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // show returns at once; the dialog stays on screen until the user presses Dismiss or
        // cancels it.
        alertDialog.show();
    }
}
