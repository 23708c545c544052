/*
 * Holds the state shared between PointHandler and its caller: the placemark being filled and the
 * list of finished ones.
 */
package com.zenrotro.kml;

import java.util.ArrayList;

/**
 * 点 容器
 */

public class PointCollector {

    private ArrayList<Point> placemarks = new ArrayList<Point>();
    private Point current;

    public int getPlacemarkCount() {
        return placemarks.size();
    }

    public void addCurrentPlacemark() {
        // Stores the reference, not a copy; it is null if no current placemark was set.
        this.placemarks.add(current);
    }

    public ArrayList<Point> getPlacemarks() {
        // Returns the live list, not a copy.
        return placemarks;
    }

    public Point getCurrentPlacemark() {
        return current;
    }

    public void setCurrentPlacemark(Point pointMark) {
        this.current = pointMark;
    }
}
