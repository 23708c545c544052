/*
 * Coordinate array used for tree nodes, query keys and box corners, with a squared Euclidean
 * distance for comparing them.
 */
package com.zenrotro.kdtree;

/**
 * internal point storage
 */
class Point {

    double coords[];

    Point(final int dimension) {
        coords = new double[dimension];
    }

    Point(final double coords[]) {
        // The array is copied, so later changes to the caller's array do not affect this point.
        this.coords = new double[coords.length];
        System.arraycopy(coords, 0, this.coords, 0, coords.length);
    }

    public Point copy() {
        return new Point(coords);
    }


    /**
     * 返回给定点之间欧几里德距离的平方。
     *
     * @throws NullPointerException
     *             if either <code>Point</code> is <code>null</code>.
     */
    public static double squaredDistance(final Point p1, final Point p2) {
        double distance = 0.0;
        int i;
        // The loop runs over p1's length, so p2 needs at least as many coordinates. Example: (0,0)
        // and (3,4) give 25.
        for (i = 0; i < p1.coords.length; i++) {
            double diff = p1.coords[i] - p2.coords[i];
            distance += diff * diff;
        }
        return distance;
    }
}
