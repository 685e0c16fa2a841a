/*
 * Mutable data holder for one checkbox list row. CheckBoxListAdapterWithDisable shows slno, title,
 * code and description, filters on title and code, and colours rows by code. The no-arg
 * constructor leaves every field at its default.
 */
package com.meldebex.mobile.gps.pipenetwork;

public class CheckBoxListItem {

    public boolean isChecked;
    public int id;
    public int slno;
    public String  title,code,description;

    public CheckBoxListItem(){
        super();
    }

    public CheckBoxListItem(boolean isChecked,int id,int slno, String title,String code,String description) {
        super();
        this.isChecked = isChecked;
        this.id=id;
        this.slno=slno;
        this.title = title;
        this.code=code;
        this.description=description;
    }

}
