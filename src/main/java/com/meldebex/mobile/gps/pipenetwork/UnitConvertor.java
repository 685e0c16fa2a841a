/*
 * Converts pipe diameters between the stored form and the user's chosen unit. The unit is read on
 * each call from the "unit" integer in the "saveddata" preferences, where 0 means inches (the
 * default) and any other value means millimetres. Saving turns inch input into millimetres, and
 * the display methods turn stored millimetres back into inches or leave them in millimetres.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class UnitConvertor {

	Context context;
	public UnitConvertor(Context context) {
		this.context = context;
	}
	public String getStandardPipeDiaForSaving(String pipediamtr)
	{
		SharedPreferences preferences = context.getSharedPreferences(
				"saveddata", Context.MODE_PRIVATE);

	int unit =	preferences.getInt("unit", 0);
	String convertedDiameter = pipediamtr;
	try{
	 float diameter =	Float.parseFloat(pipediamtr);
	 // Example: "2" in inches becomes "50.80", while with millimetres "50" is only reformatted to
	 // "50.00". Input that can't be parsed, including null, is returned as given.
	 if(unit == 0){
		 // inches are stored as mm
		 convertedDiameter = String.format(Locale.ENGLISH, "%.2f", diameter * 25.4);
	 }
	 else{
		 convertedDiameter = String.format(Locale.ENGLISH, "%.2f", diameter);
	 }
	 }
	catch(Exception e){
		e.toString();
	}
	return convertedDiameter;
	}
	
	public String getLocalisedPipeDiaForDisplay(String pipediamtr)
	{
		SharedPreferences preferences = context.getSharedPreferences(
				"saveddata", Context.MODE_PRIVATE);
		
	int unit =	preferences.getInt("unit", 0); 
	Log.d("Unit", unit +" (0 for inch  1 for mm)");
	String convertedDiameter = pipediamtr;
	try{
		 float diameter =Float.parseFloat(pipediamtr);
		 if(unit==0)//inch
		 {
			// Example: stored "50.8" shows as "2.00 Inches".
			convertedDiameter = String.format(Locale.ENGLISH,"%.2f Inches", diameter / 25.4); 
		 }
		 else{
			 convertedDiameter =String.format(Locale.ENGLISH, "%.2f mm",diameter );
		 }
		}
	catch(Exception e){
		e.toString();
	}
	return convertedDiameter;
	}
	public Double getLocalisedPipeDia(String pipediamtr)
	{
		SharedPreferences preferences = context.getSharedPreferences(
				"saveddata", Context.MODE_PRIVATE);
		
	int unit =	preferences.getInt("unit", 0); // 0 for inch  // 1 for mm
	
	// Stays 0.0 if the text can't be parsed; with the millimetre unit the parsed value is returned
	// without conversion.
	Double diameter = 0d;
	try{
		 diameter =Double.parseDouble(pipediamtr);
		 if(unit==0)//inch
		 {
			 diameter =  ( diameter / 25.4); 
		
		 }
		 
		}
	catch(Exception e){
		e.toString();
	}
	return diameter;
	}
	public String getUnitForDisplay(){
		SharedPreferences preferences = context.getSharedPreferences(
				"saveddata", Context.MODE_PRIVATE);
		String unit = "Inches";
		int unitInt =	preferences.getInt("unit", 0); // 0 for inch  // 1 for mm
		if(unitInt!=0){
			unit = "mm";
		}
		return unit;
	}
}
