/*
 * Plain data holder for one list row: a numeric id, a serial number, a title, a code and a
 * description.
 */
package com.meldebex.mobile.gps.pipenetwork;

public class ListItem {
	public int id;
	public int slno;
	public String title;
	public String code;
	public String description;
	
	public ListItem(){
	}
	
	public ListItem(int id, int slno, String title, String code, String description) {
		this.id = id;
		this.slno = slno;
		this.title = title;
		this.code = code;
		this.description = description;
	}
}
