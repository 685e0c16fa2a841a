/*
 * Interpolates a LatLng linearly in degree space between two points; for example, fraction 0.5
 * from (0, 0) to (10, 20) gives (5, 10).
 */
package com.meldebex.mobile.gps.pipenetwork.polylineAnimation;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

public class RouteEvaluator implements TypeEvaluator<LatLng> {
    @Override
    public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
        return new LatLng(startValue.latitude + (endValue.latitude - startValue.latitude) * fraction, startValue.longitude + (endValue.longitude - startValue.longitude) * fraction);
    }
}
