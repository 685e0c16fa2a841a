/*
 * Parses delimited text into arrays of list-item objects for display, with one public method per
 * kind of record. Every method except splitCheckBoxItemJunctionHealth splits its input on "&&"
 * into rows and each row on "#" into fields. Each row's position becomes a 1-based serial number,
 * and the display text joins localised resource strings with field values. A row with too few
 * fields leaves a null slot, so callers can receive arrays containing nulls. Methods returning
 * ListItem[] or CheckBoxListItem[] store their result in the shared clusterItems or routeItems
 * field; the others use a local array. Several methods read static login state from LoginActivity
 * to filter rows or add lines.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.content.Context;
import android.util.Log;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Connections;

public class SplitRawData {
	/**
	 * Holds the array last built by splitRows, splitCableTypes, splitIncidentTypes, splitDevices,
	 * splitAllotment or splitCableDetails. Each call replaces it, and a call with null input
	 * returns it unchanged, which is null if no earlier call has run.
	 */
	ListItem[] clusterItems;
	/**
	 * Shared by the CheckBoxListItem methods in the same way clusterItems is shared. A later call
	 * reassigns the field but does not alter an array already returned to a caller.
	 */
	CheckBoxListItem[] routeItems;
	
	/**
	 * Field 0 is parsed as the id, and fields 2 and 1 are passed in that order. Field 3 is
	 * optional: a three-field row gets an empty fourth value, and rows with one or two fields
	 * leave a null slot. Example: "4#b#a&&5#d#c#x" yields items (4,1,a,b,"") and (5,2,c,d,x).
	 */
	public ListItem[]  splitRows(String clusterRows){
		if(clusterRows != null){
			// The regex "&&" has no special characters, so this splits on the literal pair. An
			// empty input gives one empty row, which fails the field checks and leaves a single
			// null slot.
			String[] rowClusters = clusterRows.split("&&");
			clusterItems = new ListItem[rowClusters.length];
			for (int i=0;i<rowClusters.length;i++) {
				String[] data = rowClusters[i].split("#");
				if(data.length>0)
				{
					if(data.length>3) {
						// Integer.parseInt throws NumberFormatException on a non-numeric id and
						// nothing here catches it, so one bad row ends the whole call with the
						// exception.
						clusterItems[i] = new ListItem(Integer.parseInt(data[0]),i+1,data[2],data[1],data[3]);
					} else if (data.length<=3 && data.length>2) {
						clusterItems[i] = new ListItem(Integer.parseInt(data[0]),i+1,data[2],data[1],"");
					} 
				}
			}
		}
		return clusterItems;
	}
	
	/**
	 * A row needs at least six fields, but only the id and field 2 are read; both text slots after
	 * the label are empty.
	 */
	public ListItem[]  splitCableTypes(String clusterRows, Context context){
		if(clusterRows != null){
			String[] rowRoutes = clusterRows.split("&&");
			clusterItems = new ListItem[rowRoutes.length];
			for (int i=0;i<rowRoutes.length;i++) {
				String[] data = rowRoutes[i].split("#");
				if(data.length>5) {
					clusterItems[i] = new ListItem(Integer.parseInt(data[0]),i+1,data[2],"","");
				} 
			}
		}
		return clusterItems;
	}
	
	/**
	 * A row needs at least two fields; field 1 becomes the label and the two text slots after it
	 * stay empty.
	 */
	public ListItem[]  splitIncidentTypes(String clusterRows){
		if(clusterRows != null){
			String[] rowRoutes = clusterRows.split("&&");
			clusterItems = new ListItem[rowRoutes.length];
			for (int i=0;i<rowRoutes.length;i++) {
				String[] data = rowRoutes[i].split("#");
				if(data.length>1) {
					clusterItems[i] = new ListItem(Integer.parseInt(data[0]),i+1,data[1],"","");
				} 
			}
		}
		return clusterItems;
	}
	
	/**
	 * A row needs at least six fields. Fields 1 and 2 fill the labels, and the detail text is two
	 * lines pairing the terminal_names and loss resource strings with fields 4 and 5.
	 */
	public ListItem[] splitDevices(String clusterRows, Context context) {
		if(clusterRows != null){
			String[] rowRoutes = clusterRows.split("&&");
			clusterItems = new ListItem[rowRoutes.length];
			for (int i=0;i<rowRoutes.length;i++) {
				String[] data = rowRoutes[i].split("#");
				if(data.length>5) {
					clusterItems[i] = new ListItem(Integer.parseInt(data[0]),i+1,data[1],data[2],context.getResources().getString(R.string.terminal_names)+" : "+data[4]+"\n"+context.getResources().getString(R.string.loss)+" : "+data[5]);
				} 
			}
		}
		return clusterItems;
	}
	
	/**
	 * Field 2 is the label. The detail text is built from two credit counts in fields 3 and 4,
	 * followed by field 5 on its own line.
	 */
	public ListItem[] splitAllotment(String clusterRows, Context context) {
		if(clusterRows != null){
			String[] rowRoutes = clusterRows.split("&&");
			clusterItems = new ListItem[rowRoutes.length];
			for (int i=0;i<rowRoutes.length;i++) {
				String[] data = rowRoutes[i].split("#");
				if(data.length>5) {
					String dataStr = "";
					// A credit line is added only when its field is not the literal "0". Example:
					// fields 3, 4 and 5 = "10", "0", "note" give "<org credits> : 10\nnote". When
					// both counts are "0", the text is "\nnote" and starts with an empty line.
					if(!data[3].equals("0")) {
						dataStr = context.getResources().getString(R.string.org_credits) + " : " + data[3];
					}
					if(!data[4].equals("0")) {
						// The isEmpty check decides whether a newline separator is needed, so a
						// lone user-credit line does not begin with a blank line.
						if(dataStr.isEmpty()) {
							dataStr = context.getResources().getString(R.string.user_credits) + " : " + data[4];
						} else {
							dataStr = dataStr + "\n" + context.getResources().getString(R.string.user_credits) + " : " + data[4];
						}
					}
					dataStr = dataStr + "\n" + data[5];
					clusterItems[i] = new ListItem(Integer.parseInt(data[0]),i+1,data[2],"",dataStr);
				} 
			}
		}
		return clusterItems;
	}
	
	/**
	 * A row needs at least ten fields. Field 11 becomes the second label when present and is empty
	 * otherwise; field 10 is not read. The detail text shows fields 2, 3, 7, 4, 5, 8, 9 and 6
	 * under resource labels, with "+" before field 3 and field 9 in parentheses after field 8.
	 */
	public CheckBoxListItem[]  splitOrgs(String routeRows, Context context) {
		if(routeRows != null){
			String[] rowRoutes = routeRows.split("&&");
			routeItems = new CheckBoxListItem[rowRoutes.length];
			for (int i=0;i<rowRoutes.length;i++) {
				String[] data = rowRoutes[i].split("#");
				if(data.length>9) {
					String address = "";
					if(data.length>11) {
						address = data[11];
					}
					routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(data[0]),i+1,data[1],address,context.getResources().getString(R.string.enter_email) + " : " + data[2] + "\n" + context.getResources().getString(R.string.phone_label) + " : +" + data[3] + "\n" + context.getResources().getString(R.string.no_of_users) + " : " + data[7] + "     " + context.getResources().getString(R.string.status) + " : " + data[4] + "\n" + context.getResources().getString(R.string.created_date) + " : " + data[5] + "\n" + context.getResources().getString(R.string.expiry_date) + " : " + data[8] + " (" + data[9] + ")\n" + context.getResources().getString(R.string.remarks)+" : "+data[6]);
				}
			}
		}
		return routeItems;
	}
	
	/**
	 * A row needs at least six fields. Fields 1 and 2 become the labels, and fields 3 to 5 form
	 * three labelled detail lines.
	 */
	public CheckBoxListItem[]  splitDevices_Checkable(String deviceRows, Context context) {
		if(deviceRows != null){
			String[] rows = deviceRows.split("&&");
			routeItems = new CheckBoxListItem[rows.length];
			for (int i=0;i<rows.length;i++) {
				String[] data = rows[i].split("#");
				if(data.length>5) {
					routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(data[0]),i+1, data[1], data[2], context.getResources().getString(R.string.color_codes) + " : " + data[3] + "\n" + context.getResources().getString(R.string.terminal_names) + " : " + data[4] + "\n" + context.getResources().getString(R.string.loss) + " : " + data[5]);
				}
			}
		}
		return routeItems;
	}
	
	/**
	 * Field 5 is a status code: 0 maps to the disabled string, 1 to the enabled string and any
	 * other number to the literal "deleted". Field 3 is shown unchanged as the user type.
	 */
	public CheckBoxListItem[]  splitUserData(String clusterRows, Context context) {
		if(clusterRows != null){
			String[] rowRoutes = clusterRows.split("&&");
			routeItems = new CheckBoxListItem[rowRoutes.length];
			for (int i=0;i<rowRoutes.length;i++) {
				String[] data = rowRoutes[i].split("#");
				if(data.length>5) {
					// Catching Exception turns a non-numeric id or status into a logged stack
					// trace and a null slot, so the rest of the rows are still parsed.
					try {
						String userType = data[3];
						String status = "";
						int userStatus = Integer.parseInt(data[5]);
						if(userStatus == 0) {
							status = context.getResources().getString(R.string.disabled);
						} else if (userStatus == 1){
							status = context.getResources().getString(R.string.enabled);
						} else {
							status = "deleted";
						}
						
						routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(data[0]),i+1,data[1],context.getResources().getString(R.string.status) + " : " + status ,context.getResources().getString(R.string.usertype) + " : " + userType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return routeItems;
	}
	
	/**
	 * Returns null for null input, since the array is local. When LoginActivity.userType is not 0,
	 * the result has one slot, filled by the row whose id equals LoginActivity.userId. If no row
	 * matches, that slot stays null; if several match, the last one wins.
	 */
	public CheckBoxListItemWithVariable[]  splitUserDataForPatrol(String clusterRows, Context context) {
		CheckBoxListItemWithVariable[] routeItems1 = null;
		if(clusterRows != null){
			String[] rowRoutes = clusterRows.split("&&");
			// non-admin users only get their own entry
			if(LoginActivity.userType == 0) {
				routeItems1 = new CheckBoxListItemWithVariable[rowRoutes.length];
			} else {
				routeItems1 = new CheckBoxListItemWithVariable[1];
			}
			
			for (int i=0;i<rowRoutes.length;i++) {
				String[] data = rowRoutes[i].split("#");
				if(data.length>5) {
					try {
						String userType = data[3];
						String status = "";
						int userStatus = Integer.parseInt(data[5]);
						if(userStatus == 0) {
							status = context.getResources().getString(R.string.disabled);
						} else if (userStatus == 1){
							status = context.getResources().getString(R.string.enabled);
						} else {
							status = "deleted";
						}
						
						CheckBoxListItemWithVariable item = new CheckBoxListItemWithVariable(false,Integer.parseInt(data[0]),i+1,data[1],"",context.getResources().getString(R.string.usertype) + " : " + userType, 0,status);
						if(LoginActivity.userType == 0) {
							routeItems1[i] = item;
						} else {
							if(LoginActivity.userId == Integer.parseInt(data[0]) ) {
								routeItems1[0] = item;
								// slno is reset to 1 because the item was built with its row
								// position i+1 but now sits in slot 0.
								item.slno = 1;
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return routeItems1;
	}
	
	/**
	 * The length check guarantees only fields 0 to 4. Fields 5, 11 and 12 are read inside the try,
	 * so a shorter row keeps whatever was assigned before the missing index. Example: a six-field
	 * row sets description from field 5 and leaves cableCode empty.
	 */
	public ListItem[]  splitCableDetails(String scoreText, Context context){
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			clusterItems = new ListItem[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>4) {
					String cableCode = "";
					String description = "";
					try {
						description = data[5];
						String cableDiaStr = data[11];
						String tempCableCode = new UnitConvertor(context).getLocalisedPipeDiaForDisplay(cableDiaStr);
						cableCode = tempCableCode + " " + data[12];
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					// Field 0 is parsed outside the try, so a non-numeric id still throws out of
					// the method.
					clusterItems[i] = new ListItem(Integer.parseInt(data[0]),i+1,context.getResources().getString(R.string.cable_code)+" : "+cableCode,context.getResources().getString(R.string.color)+" : "+data[2],context.getResources().getString(R.string.installation_date)+" : "+data[3]+"\n"+context.getResources().getString(R.string.cable_description)+" : "+description);
				} 
			}
		}
		return clusterItems;
	}
	
	/**
	 * A row needs at least three fields. Field 3 is optional and gives an empty detail text when
	 * absent.
	 */
	public CheckBoxListItem[]  splitCheckBoxItem(String scoreText){
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems = new CheckBoxListItem[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>2) {
					String scoreLabel = "";
					try {
						scoreLabel = data[3];
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(data[0]),i+1,data[2],data[1],scoreLabel);
				} 
			}
		}
		return routeItems;
	}
	
	/**
	 * A row needs at least five fields. Field 3 must parse as an integer, or the exception leaves
	 * the method.
	 */
	public CheckBoxListItemWithVariable[]  splitNetworkDesignItem(String clusterRows){
		CheckBoxListItemWithVariable[] routeItems1 = null;
		if(clusterRows != null){
			String[] rowsClusters = clusterRows.split("&&");
			routeItems1 = new CheckBoxListItemWithVariable[rowsClusters.length];
			for (int i=0;i<rowsClusters.length;i++) {
				String[] data = rowsClusters[i].split("#");
				if(data.length>4) {
					routeItems1[i] = new CheckBoxListItemWithVariable(false,Integer.parseInt(data[0]),i+1,data[1],"",data[2], Integer.parseInt(data[3]), data[4]);
				} 
			}
		}
		return routeItems1;
	}
	
	/**
	 * A row needs at least ten fields. The text lists the non-zero credit counts in fields 5 and
	 * 6, then field 7, then the sale date from field 4 and, if field 9 is filled, the paid date.
	 * Field 8 equal to "1" gives the Paid sub-label; any other value gives Not Paid.
	 */
	public CheckBoxListItem[]  splitDealerSalesItem(String salesData, Context context){
		if(salesData != null){
			String[] rowScore = salesData.split("&&");
			routeItems = new CheckBoxListItem[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>9) {
					String scoreLabel = "";
					String subLabel = "";
					try {
						String dataStr = "";
						if(!data[5].equals("0")) {
							dataStr = data[5] + " " + context.getResources().getString(R.string.org_credits);
						}
						if(!data[6].equals("0")) {
							if(dataStr.isEmpty()) {
								dataStr = data[6] + " " + context.getResources().getString(R.string.user_credits);
							} else {
								dataStr = dataStr + "\n" + data[6] + " " + context.getResources().getString(R.string.user_credits);
							}
						}
						dataStr = dataStr + "\n" + data[7];
						
						String paidDateStr = data[9];
						String salesDateStr = data[4];
						
						// String.split drops trailing empty fields, so field 9 can only be empty
						// here when more fields follow it; a row of exactly ten fields always has
						// a paid date.
						if(paidDateStr.isEmpty()) {
							dataStr = dataStr + "\nSold on : "+salesDateStr;
						} else {
							dataStr = dataStr + "\nSold on : "+salesDateStr+"\nPaid on : "+paidDateStr;
						}
						scoreLabel = dataStr;
						
						if(data[8].equals("1")) {
							subLabel = "Paid";
						} else {
							subLabel = "Not Paid";
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(data[0]),i+1,data[3],subLabel,scoreLabel);
				} 
			}
		}
		return routeItems;
	}
	
	/**
	 * A row needs at least five fields. An empty field 3 is replaced by the localised empty
	 * string, and field 4 is shown as the route count.
	 */
	public CheckBoxListItem[]  splitCheckBoxItemCluster(String scoreText, Context context){
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems = new CheckBoxListItem[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>4) {
					String remarks = "";
					String scoreLabel = "";
					try {
						remarks = data[3];
						if(remarks.isEmpty()) {
							remarks = context.getResources().getString(R.string.empty);
						}
						scoreLabel = data[4];
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(data[0]),i+1,data[2],data[1],context.getResources().getString(R.string.no_of_routes)+" : "+ scoreLabel + "\n"+ context.getResources().getString(R.string.remarks)+" : "+ remarks);
				} 
			}
		}
		return routeItems;
	}
	
	/**
	 * A row needs at least seven fields. Field 5 is parsed as the item's int value and field 6 is
	 * passed as its string; when LoginActivity.orgRoleType is 4, field 6 is also appended as an
	 * extra detail line.
	 */
	public CheckBoxListItemWithVariable[]  splitCheckBoxItemClusterWithVariables(String scoreText, Context context){
		CheckBoxListItemWithVariable[] routeItems1 = null;
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems1 = new CheckBoxListItemWithVariable[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>6) {
					String remarks = "";
					String scoreLabel = "";
					String attended = "";
					try {
						remarks = data[3];
						if(remarks.isEmpty()) {
							remarks = context.getResources().getString(R.string.empty);
						}
						scoreLabel = data[4];
						if(LoginActivity.orgRoleType == 4) {
							attended = "\n" + data[6];
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					
					routeItems1[i] = new CheckBoxListItemWithVariable(false,Integer.parseInt(data[0]),i+1,data[2],data[1],context.getResources().getString(R.string.no_of_routes)+" : "+ scoreLabel + "\n"+ context.getResources().getString(R.string.remarks)+" : "+ remarks + attended, Integer.parseInt(data[5]), data[6]);
				} 
			}
		}
		return routeItems1;
	}
	
	/**
	 * A row needs at least eight fields. Field 5 gets a Km suffix, fields 6 and 7 appear as "x
	 * (y)", and an empty field 4 is replaced by the localised empty string. Example: fields 5, 6
	 * and 7 = "2.5", "4", "1" show "2.5 Km" and "4 (1)".
	 */
	public CheckBoxListItem[]  splitRoutesJunction(String scoreText, Context context){
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems = new CheckBoxListItem[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>7) {
					String remarks = "";
					String routeCode = data[3];
					String routeID = data[0];
					String distance = data[5];
					String source = data[6];
					String destination = data[7];
					if(data[4].isEmpty()) {
						remarks = context.getResources().getString(R.string.empty);
					} else {
						remarks = data[4];
					}
					
					routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(routeID),i+1,routeCode,data[2], context.getResources().getString(R.string.distance)+" : " + distance + " Km\n" + context.getResources().getString(R.string.no_of_cables)+" : " + source + " (" + destination + ")\n"+ context.getResources().getString(R.string.junction_description)+" : "+ remarks);
				} 
			}
		}
		return routeItems;
	}
	
	/**
	 * A row needs at least twenty-one fields. An empty field 14 gives the short text. A filled
	 * field 14 with an empty field 16 adds the attended user and the job description from field
	 * 15. When both are filled, the resolved date and time from fields 16 and 17 are added too.
	 * Fields 19 and 20 become each item's int and string values.
	 */
	public CheckBoxListItemWithVariable[]  splitIncidentsCheckBoxItem(String scoreText, Context context){
		CheckBoxListItemWithVariable[] routeItems1 = null;
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems1 = new CheckBoxListItemWithVariable[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>20) {
					String remarks = "";
					String attended = "";
					if(data[14].isEmpty()) {
						if(data[9].isEmpty()) {
							remarks = context.getResources().getString(R.string.empty);
						} else {
							remarks = data[9];
						}
						// Only this branch sets attended, so the orgRoleType 4 extra line appears
						// only for incidents without an attended user.
						if(LoginActivity.orgRoleType == 4) {
							attended = "\n" + data[20];
						}
						routeItems1[i] = new CheckBoxListItemWithVariable(false,Integer.parseInt(data[0]),i+1,data[4],data[5], context.getResources().getString(R.string.incident_type) + " : " + data[12] + "\n" + context.getResources().getString(R.string.dateandtime) + " : " + data[7] + " " + data[8] + "\n" + context.getResources().getString(R.string.elapsed_time) + " : " + data[18] + "\n" + context.getResources().getString(R.string.incident_description)+" : "+ remarks + attended, Integer.parseInt(data[19]), data[20]);
					} else if(data[16].isEmpty()) {
						if(data[9].isEmpty()) {
							remarks = context.getResources().getString(R.string.empty);
						} else {
							remarks = data[9];
						}
						String desc = "";
						// An empty job description in field 15 falls back to the localised empty
						// string, as the remarks in field 9 do.
						if(data[15].isEmpty()) {
							desc = context.getResources().getString(R.string.empty);
						} else {
							desc = data[15];
						}
						
						routeItems1[i] = new CheckBoxListItemWithVariable(false,Integer.parseInt(data[0]),i+1,data[4],data[5], context.getResources().getString(R.string.incident_type) + " : " + data[12] + "\n" + context.getResources().getString(R.string.dateandtime) + " : " + data[7] + " " + data[8] + "\n" + context.getResources().getString(R.string.attended_user) + " : " + data[14] + "\n" + context.getResources().getString(R.string.elapsed_time) + " : " + data[18] + "\n" + context.getResources().getString(R.string.incident_description)+" : "+ remarks + "\n" + context.getResources().getString(R.string.job_description) + " : " + desc + attended, Integer.parseInt(data[19]), data[20]);
					} else {
						if(data[9].isEmpty()) {
							remarks = context.getResources().getString(R.string.empty);
						} else {
							remarks = data[9];
						}
						String desc = "";
						if(data[15].isEmpty()) {
							desc = context.getResources().getString(R.string.empty);
						} else {
							desc = data[15];
						}
						
						routeItems1[i] = new CheckBoxListItemWithVariable(false,Integer.parseInt(data[0]),i+1,data[4],data[5], context.getResources().getString(R.string.incident_type) + " : " + data[12] + "\n" + context.getResources().getString(R.string.dateandtime) + " : " + data[7] + " " + data[8] + "\n" + context.getResources().getString(R.string.attended_user) + " : " + data[14] + "\n" + context.getResources().getString(R.string.resolved_dateandtime)+" : " + data[16] + " " + data[17] + "\n" + context.getResources().getString(R.string.elapsed_time) + " : " + data[18] + "\n" + context.getResources().getString(R.string.incident_description)+" : "+ remarks + "\n" + context.getResources().getString(R.string.job_description) + " : " + desc + attended, Integer.parseInt(data[19]), data[20]);
					}
				} 
			}
		}
		return routeItems1;
	}
	
	/**
	 * A row needs at least six fields. Field 4 is shown as remarks without the empty-string
	 * fallback used by the other route methods, and field 5 gets a Km suffix.
	 */
	public CheckBoxListItem[]  splitRoutesInClusterCheckBoxItem(String scoreText, Context context){
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems = new CheckBoxListItem[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>5) {
					String remarks = data[4];
					String distance = data[5];
					routeItems[i] = new CheckBoxListItem(false,Integer.parseInt(data[0]),i+1,data[2],data[1],context.getResources().getString(R.string.distance)+" : "+ distance + " Km\n"+ context.getResources().getString(R.string.remarks)+" : "+ remarks);
				} 
			}
		}
		return routeItems;
	}
	
	/**
	 * Returns null for null input, since the array is local. Field 0 is the id, field 2 the name,
	 * field 5 the code, field 9 the address and field 10 the phone. Field 12 is the mapped code,
	 * and fields 8, 7, 11 and 1 are parsed as ints.
	 */
	public CheckBoxListItemCustomers[]  splitCheckBoxItemCustomers(String scoreText, Context context){
		CheckBoxListItemCustomers[] customerItems = null;
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			customerItems = new CheckBoxListItemCustomers[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				// the trailing marker keeps split() from dropping empty trailing fields, and the
				// padding gives absent fields 10 to 12 an empty value
				String tempStr = rowScore[i] + "###dummy";
				String[] data = tempStr.split("#");
				// The added padding and "dummy" count toward the length. This check therefore admits rows
				// with ten real fields, and the missing fields fall back to the defaults below.
				if(data.length>13) {
					String subLabel = "";
					String scoreLabel = "";
					String customerName = "";
					String customerCode = "";
					String hn_name = "";
					String mappedCode = "";
					// These are the defaults kept when a parse fails: the junction id starts at 1
					// and the other ids at 0.
					int mappedJunctionId = 1;
					int mappedPathId = 0;
					int customerTypeId = 0;
					int hn_dishId = 0;
					try {
						customerName = data[2];
						customerCode = data[5];
						scoreLabel = data[9];
						hn_name = data[10];
						mappedCode = data[12];
						
						if(LoginActivity.orgRoleType == 4) {
							subLabel = "\n" + mappedCode;
						}
						// The parses run in the order 8, 7, 11, 1, and the first failure skips the
						// rest, so every later value keeps its default.
						try {
							mappedJunctionId = Integer.parseInt(data[8]);
							mappedPathId = Integer.parseInt(data[7]);
							hn_dishId = Integer.parseInt(data[11]);
							customerTypeId = Integer.parseInt(data[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
						
					// customerTypeId is passed both as an int and as its decimal string, and
					// hn_name appears both in the phone line and as the last argument.
					customerItems[i] = new CheckBoxListItemCustomers(false,Integer.parseInt(data[0]),i+1,customerName,customerCode, context.getResources().getString(R.string.address_label) + " : " + scoreLabel + "\n" + context.getResources().getString(R.string.phone_label) + " : " + hn_name + subLabel, hn_dishId, mappedCode,customerTypeId, mappedJunctionId,mappedPathId,""+customerTypeId,hn_name);
				} 
			}
		}
		return customerItems;
	}
	
	/**
	 * A row needs at least eleven fields, yet field 11 is also read. With exactly eleven fields,
	 * that read throws ArrayIndexOutOfBoundsException, which the outer catch absorbs. action then
	 * stays 0, while typeInt, the type name and noOfFibers are already set.
	 */
	public CheckBoxListItemWithVarFilter[]  splitCheckBoxItemJunction(String scoreText, Context context){
		CheckBoxListItemWithVarFilter[] routeItems1 = null;
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems1 = new CheckBoxListItemWithVarFilter[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>10) {
					String routeCode = "";
					String ttlRoutes = "";
					String junctionType = "";
					String subLabel = "";
					int typeInt = 0;
					int noOfFibers = 1;
					int action = 0;
					try {
						routeCode = data[3];
						junctionType = data[2];
						ttlRoutes = data[5];
						if(LoginActivity.orgRoleType == 4) {
							subLabel = "\n" + data[9];
						}
						// the raw type is shown when it cannot be mapped to a name
						try {
							typeInt = Integer.parseInt(junctionType);
							// A type number outside Connections.junctionTypeArray throws
							// ArrayIndexOutOfBoundsException, which the outer handler catches.
							// noOfFibers and action then keep their defaults of 1 and 0, but
							// typeInt already holds the parsed number.
							junctionType = Connections.junctionTypeArray[typeInt];
							noOfFibers = Integer.parseInt(data[10]);
							action = Integer.parseInt(data[11]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					
					// Commas in the route list gain a space, so "3,5,9" shows as "3, 5, 9". Fields
					// 0 and 8 are parsed outside every try, so a non-numeric value there throws
					// out of the method.
					routeItems1[i] = new CheckBoxListItemWithVarFilter(false,Integer.parseInt(data[0]),i+1,data[1],data[4], context.getResources().getString(R.string.type) + " : " + junctionType + "\n" + context.getResources().getString(R.string.routes) + " : " + ttlRoutes.replaceAll(",",", ") + "\n" + context.getResources().getString(R.string.description) + " : "+ routeCode + subLabel, Integer.parseInt(data[8]), data[9], typeInt, noOfFibers,action);
				} 
			}
		}
		return routeItems1;
	}
	
	/**
	 * Parses the same way as splitCheckBoxItemJunction, but type names come from
	 * ShowJunctionsUnderCluster.junctionTypeArray and no orgRoleType line is added. Field 9 still
	 * becomes the item's string value.
	 */
	public CheckBoxListItemWithVarFilter[]  splitCheckBoxItemJunctionUnderClusters(String scoreText, Context context){
		CheckBoxListItemWithVarFilter[] routeItems1 = null;
		if(scoreText != null){
			String[] rowScore = scoreText.split("&&");
			routeItems1 = new CheckBoxListItemWithVarFilter[rowScore.length];
			for (int i=0;i<rowScore.length;i++) {
				String[] data = rowScore[i].split("#");
				if(data.length>10) {
					String routeCode = "";
					String ttlRoutes = "";
					String junctionType = "";
					int typeInt = 0;
					int noOfFibers = 1;
					int action = 0;
					try {
						routeCode = data[3];
						junctionType = data[2];
						ttlRoutes = data[5];
						// the raw type is shown when it cannot be mapped to a name
						try {
							typeInt = Integer.parseInt(junctionType);
							junctionType = ShowJunctionsUnderCluster.junctionTypeArray[typeInt];
							noOfFibers = Integer.parseInt(data[10]);
							action = Integer.parseInt(data[11]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					
					routeItems1[i] = new CheckBoxListItemWithVarFilter(false,Integer.parseInt(data[0]),i+1,data[1],data[4], context.getResources().getString(R.string.type)+" : " + junctionType + "\n"+ context.getResources().getString(R.string.routes)+" : " + ttlRoutes.replaceAll(",",", ") + "\n"+ context.getResources().getString(R.string.description)+" : "+ routeCode, Integer.parseInt(data[8]), data[9], typeInt, noOfFibers,action);
				} 
			}
		}
		return routeItems1;
	}
	
	// groups are separated by "@": the first "&&" field is the id, the rest are code#name#count entries
	public CheckBoxListItem[]  splitCheckBoxItemJunctionHealth (String scoreText, Context context){
		// Unlike the other methods, there is no length check. An entry with fewer than three "#"
		// fields throws ArrayIndexOutOfBoundsException out of the method, and a non-numeric id
		// throws NumberFormatException.
		if(scoreText != null){
			String[] rowsClusters = scoreText.split("@");
			routeItems = new CheckBoxListItem[rowsClusters.length];
			for (int i=0;i<rowsClusters.length;i++) {
				String[] data = rowsClusters[i].split("&&");
				String noOfroutes = "";
				String packageOfClusters = "";
				String clusterName = "";
				String clusterCode = "";
				int clusterId = 0;
				// An empty id becomes 0.
				if(data[0].length() > 0) {
					clusterId = Integer.parseInt(data[0]);
				} else {
					clusterId = 0;
				}
				
				// Each entry adds a "name (count)" line, but clusterCode is overwritten each time,
				// so the item carries the last entry's code. Example: "7&&A1#North#3&&A2#South#5"
				// gives id 7, code A2 and text "North (3)\nSouth (5)".
				for (int j=1;j<data.length;j++) {
					String[] dataSplit = data[j].split("#");
					clusterName = dataSplit[1];
					noOfroutes = dataSplit[2];
					if(packageOfClusters.isEmpty()) {
						packageOfClusters = clusterName + " (" + noOfroutes + ")";
					} else {
						packageOfClusters = packageOfClusters + "\n" + clusterName + " (" + noOfroutes + ")";
					}
					clusterCode = dataSplit[0];
					// Logs the text built so far after every entry, not only the final result.
					Log.d("SplitRawData", clusterCode + " : " + packageOfClusters);
				}
				// A group with only an id yields an item with empty code and text. Every group
				// fills its slot, so this array has no null slots unless an exception ends the
				// call.
				routeItems[i] = new CheckBoxListItem(false,clusterId,i+1,clusterCode,"",packageOfClusters);
			}
		}
		return routeItems;
	}
}
