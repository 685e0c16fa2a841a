/*
 * Mutable data holder for a checkbox list row that adds an integer code and a string value to the
 * title, code and description texts. The no-arg constructor leaves the numbers at zero and the
 * strings null.
 */
package com.meldebex.mobile.gps.pipenetwork;

public class CheckBoxListItemWithVariable {

    public boolean isChecked;
    public int id;
    public int  slno;
    public String  title,code,description;
    public int dataCode;
    public String dataString;

    public CheckBoxListItemWithVariable(){
        super();
    }

    public CheckBoxListItemWithVariable(boolean isChecked, int id, int slno, String title,String code,String description,
                                        int dataCode, String dataString) {
        super();
        this.isChecked = isChecked;
        this.id=id;
        this.slno=slno;
        this.title = title;
        this.code=code;
        this.description=description;
        this.dataCode=dataCode;
        this.dataString=dataString;
    }

}
