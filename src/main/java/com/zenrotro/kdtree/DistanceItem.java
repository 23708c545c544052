package com.zenrotro.kdtree;

/**
 * A raw Comparable: compareTo casts its argument, so comparing with any other type throws
 * ClassCastException.
 */
class DistanceItem
        implements Comparable {

    /** Distance property. */
    private double distance = 0;

    public DistanceItem() {
    }

    /**
     * Gets distance.
     *
     * @return value of distance
     */
    double getDistance() {
        return distance;
    }

    /**
     * Sets distance.
     *
     * @param _distance the new value of distance
     */
    void setDistance(final double _distance) {
        distance = _distance;
    }

    /**
     * Compares distances in reverse order, so the larger distance comes first.
     */
    public int compareDistance(final DistanceItem o1) {
        // Reversed so that a PriorityQueue holds the largest distance at its head, and peek gives
        // the worst of the kept items.
        return Double.compare(o1.distance, distance);
    }

    /**
     * Compares distances.
     */
    @Override
    public int compareTo(final Object obj) {
        return compareDistance((DistanceItem) obj);
    }

}
