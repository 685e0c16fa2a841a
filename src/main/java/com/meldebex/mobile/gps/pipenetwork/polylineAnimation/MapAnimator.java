/*
 * Draws a list of map points as a growing line on a GoogleMap, then loops a fading and erasing
 * effect over it. animateRoute builds two polylines that start at the first point, plus two
 * AnimatorSets held in fields. The first set grows the foreground line point by point through
 * setRouteIncreaseForward, then erases it from its start. When that set ends it starts the second
 * set, which shifts the foreground color, erases again and restarts itself whenever it ends. A new
 * call to animateRoute stops both old sets and removes both old lines before building new ones, so
 * each call replaces the previous route and its loop.
 */
package com.meldebex.mobile.gps.pipenetwork.polylineAnimation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Collections;
import java.util.List;

public class MapAnimator {
    static final int GREY = Color.parseColor("#33C5FE");
    static final int BLUE_DARK = Color.parseColor("#BAE8FA");

    private Polyline backgroundPolyline, foregroundPolyline;
    private PolylineOptions optionsForeground;
    private AnimatorSet firstRunAnimSet, secondLoopRunAnimSet;
    private MapAnimator mapAnimator;

    /**
     * Creates a separate MapAnimator on the first call on this object and returns that same object
     * on later calls; it does not return this.
     */
    public MapAnimator getInstance() {
        if (mapAnimator == null) {
            this.mapAnimator = new MapAnimator();
        }
        return mapAnimator;
    }

    /**
     * direction 2 reverses listLatLng in place, so the caller's list is changed; any other value
     * keeps its order. The list needs at least one point, since get(0) throws on an empty list.
     * width applies to both lines. routeColor colors the background line and starts the color
     * shift; foregroundLineColor ends it.
     */
    public void animateRoute(final GoogleMap mapFragment, final List<LatLng> listLatLng, int routeColor, final int foregroundLineColor, final int direction, int width) {

        if (firstRunAnimSet == null) {
            firstRunAnimSet = new AnimatorSet();
        } else {
            // Listeners come off before end(), so ending the old set does not fire its
            // onAnimationEnd and start the old loop set again.
            firstRunAnimSet.removeAllListeners();
            firstRunAnimSet.end();
            firstRunAnimSet.cancel();
            firstRunAnimSet = new AnimatorSet();
        }

        if (secondLoopRunAnimSet == null) {
            secondLoopRunAnimSet = new AnimatorSet();
        } else {
            // The loop set's own end listener restarts it, so it must be removed before ending or
            // the old loop would keep running.
            secondLoopRunAnimSet.removeAllListeners();
            secondLoopRunAnimSet.end();
            secondLoopRunAnimSet.cancel();
            secondLoopRunAnimSet = new AnimatorSet();
        }

        // Cleaning the polyline if it's already existing.
        if (foregroundPolyline != null) {
            foregroundPolyline.remove();
        }

        if (backgroundPolyline != null) {
            backgroundPolyline.remove();
        }

        // Reversing happens before the lines are seeded, so with direction 2 both lines start at
        // the list's original last point.
        if (direction == 2)
            Collections.reverse(listLatLng);

        // Both lines start with only the first point; the background line gets its full shape only
        // when the growth animation ends.
        PolylineOptions optionsBackground = new PolylineOptions().add(listLatLng.get(0)).color(routeColor).width(width);
        backgroundPolyline = mapFragment.addPolyline(optionsBackground);

        optionsForeground = new PolylineOptions().add(listLatLng.get(0)).color(foregroundLineColor).width(width);
        foregroundPolyline = mapFragment.addPolyline(optionsForeground);

        // Counts from 0 to 100 over 2000 ms, easing out; both sets use this same animator as their
        // erase step.
        ValueAnimator percentageCompletion = ValueAnimator.ofInt(0, 100);
        percentageCompletion.setDuration(2000);
        percentageCompletion.setInterpolator(new DecelerateInterpolator());

        percentageCompletion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                List<LatLng> points = backgroundPolyline.getPoints();
                int percentageValue = (int) animation.getAnimatedValue();
                int size = points.size();
                // Counts the leading points to drop. With 200 points at value 25, (int)(200 *
                // 0.25) = 50 points are cleared and the foreground shows the last 150; at 100
                // every point is cleared and the foreground is empty.
                int newPoints = (int) (size * (percentageValue / 100.0f));
                points.subList(0, newPoints).clear();
                foregroundPolyline.setPoints(points);
            }
        });

        percentageCompletion.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the erase, the foreground takes the background's color and full point
                // list, so the whole route shows again before the next pass.
                foregroundPolyline.setColor(backgroundPolyline.getColor());
                foregroundPolyline.setPoints(backgroundPolyline.getPoints());
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Blends the ARGB color from routeColor to foregroundLineColor over 1200 ms, speeding up
        // toward the end; each frame recolors the foreground line.
        ValueAnimator colorChangeAnim = ValueAnimator.ofObject(new ArgbEvaluator(), routeColor, foregroundLineColor);
        colorChangeAnim.setInterpolator(new AccelerateInterpolator());
        colorChangeAnim.setDuration(1200);
        colorChangeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                foregroundPolyline.setColor((Integer) animator.getAnimatedValue());
            }
        });

        // Calls setRouteIncreaseForward by reflection through the property name. RouteEvaluator
        // yields positions between each pair of neighbouring points, so each frame appends one
        // interpolated point and the line grows along the route over 1600 ms.
        ObjectAnimator animatedRoute = ObjectAnimator.ofObject(this, "routeIncreaseForward", new RouteEvaluator(), listLatLng.toArray());
        animatedRoute.setInterpolator(new AccelerateDecelerateInterpolator());

        animatedRoute.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Copies the grown point list, interpolated points included, onto the background
                // line; the erase step later removes points from a list read from this line.
                backgroundPolyline.setPoints(foregroundPolyline.getPoints());
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        animatedRoute.setDuration(1600);

        // Growth runs first, then one erase; this set's end listener hands over to the loop set.
        firstRunAnimSet.playSequentially(animatedRoute, percentageCompletion);
        firstRunAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                secondLoopRunAnimSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Each loop pass waits 200 ms, shifts the color and erases, then starts itself again on
        // end, so it repeats until animateRoute is called again.
        secondLoopRunAnimSet.playSequentially(colorChangeAnim, percentageCompletion);
        secondLoopRunAnimSet.setStartDelay(200);
        secondLoopRunAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                secondLoopRunAnimSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        firstRunAnimSet.start();
    }

    /**
     * Called by the ObjectAnimator on each frame. It reads the foreground points, appends the new
     * one and writes the list back, so the point count grows by one per frame.
     */
    public void setRouteIncreaseForward(LatLng latLng) {
        List<LatLng> points = foregroundPolyline.getPoints();
        points.add(latLng);
        foregroundPolyline.setPoints(points);
    }
}
