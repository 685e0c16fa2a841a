/*
 * Holds a measured route's points, a list of distance values and a running loop total that starts
 * at 0.0.
 */
package com.meldebex.mobile.gps.pipenetwork;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MeasureDataClass {
  public List<Double> dist;
  public double totalLoopDist = 0.0;
  public List<LatLng> measuringRoute;

  public MeasureDataClass(List<Double> dist, List<LatLng> measuringRoute) {
    this.dist = dist;
    this.measuringRoute = measuringRoute;
  }
}
