/*
 * Mutable data holder for a route list row. It carries the usual display texts, an integer and
 * string data value, a filter type and a list of integers. The no-arg constructor leaves pairData
 * null, and the other public fields keep their defaults.
 */
package com.meldebex.mobile.gps.pipenetwork;

import java.util.List;

public class CheckBoxListItemWithVarFilterRoutes {

    public boolean isChecked;
    public int id;
    public int  slno;
    public String  title,code,description;
    public int dataCode;
    public String dataString;
    public int filterType;
    /**
     * Package-private, and the constructor stores the caller's list object itself. Later changes
     * made through either reference are seen by both.
     */
    List<Integer> pairData;
    public CheckBoxListItemWithVarFilterRoutes(){
        super();
    }

    public CheckBoxListItemWithVarFilterRoutes(boolean isChecked, int id, int slno, String title, String code,
                                         String description, int dataCode, String dataString, int filterType, List<Integer> pairData) {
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
        this.pairData=pairData;
    }


}
