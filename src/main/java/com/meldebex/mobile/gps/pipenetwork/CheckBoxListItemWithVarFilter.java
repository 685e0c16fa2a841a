/*
 * Mutable data holder for a list row that adds an integer and string data value, a filter type and
 * two integer status fields to the basic title, code and description. The no-arg constructor
 * leaves the numbers at zero and the strings null.
 */
package com.meldebex.mobile.gps.pipenetwork;

public class CheckBoxListItemWithVarFilter {

    public boolean isChecked;
    public int id,jnStatus,jnPurpose;
    public int  slno;
    public String  title,code,description;
    public int dataCode;
    public String dataString;
    public int filterType;
    public CheckBoxListItemWithVarFilter(){
        super();
    }

    /**
     * As with the customer item, jnStatus comes before jnPurpose among the parameters.
     */
    public CheckBoxListItemWithVarFilter(boolean isChecked, int id, int slno, String title, String code, String description,
                                         int dataCode, String dataString,int filterType,int jnStatus,int jnPurpose) {
        super();
        this.isChecked = isChecked;
        this.id=id;
        this.slno=slno;
        this.title = title;
        this.code=code;
        this.description=description;
        this.dataCode=dataCode;
        this.dataString=dataString;
        this.filterType=filterType;
        this.jnPurpose=jnPurpose;
        this.jnStatus=jnStatus;
    }

}
