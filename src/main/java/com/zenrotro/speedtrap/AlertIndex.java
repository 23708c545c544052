package com.zenrotro.speedtrap;

import android.location.Location;

import com.zenrotro.kdtree.KdTree;
import com.zenrotro.kdtree.KdTreeException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wrapper allowing to query a k-d tree of speed cameras by location.
 */

public class AlertIndex {
    /** Data structure holding the indexed cameras. */
    private KdTree<SpeedCamera> index;

    /**
     * Initializes a {@link KdTree} that can be queried for nearby cameras.
     *
     * @param alerts Map from (latitude, longitude) in a 2D array to the corresponding
     *               {@link SpeedCamera}.
     */
    public AlertIndex(Map<double[], SpeedCamera> alerts) {
        // The tree is built with 2 dimensions. Keys must be ordered latitude then longitude, the
        // same as the query coordinates.
        index = new KdTree<>(2, alerts);
    }

    /** Returns the number of indexed cameras.
     */
    public int size() {
        return this.index.getSize();
    }

    /**
     * Returns the cameras nearest to a given location.
     *
     * @param location Location around which to find records.
     *
     * @return Up to three nearest {@link SpeedCamera}s, an empty list if the query failed.
     */
    public List<SpeedCamera> findNearby(Location location) {
        // Both coordinates pass through a float cast, so the query point keeps only float
        // precision.
        double[] coordinates = new double[] {(float) location.getLatitude(),
                                                            (float) location.getLongitude()};
        List<SpeedCamera> nearestSet;
        try {
            // At most 3 cameras are returned. A tree error or a StackOverflowError from the search
            // both give an empty list instead of an exception.
            nearestSet = this.index.nearest(coordinates, 3);
        } catch (KdTreeException | StackOverflowError e) {
            e.printStackTrace();
            nearestSet = Collections.emptyList();
        }
        return nearestSet;
    }
}
