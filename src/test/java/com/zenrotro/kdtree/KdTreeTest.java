/*
 * Checks KdTree.nearest against a brute-force sort on random 2-d point sets, comparing squared
 * distances so that equally distant points may come back in any order, and covers an empty tree, a
 * zero count, a count larger than the tree and a key of the wrong dimension.
 */
package com.zenrotro.kdtree;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KdTreeTest {

    private static double sqd(double[] a, double[] b) {
        return (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]);
    }

    /** Against a brute-force search, on a coarse grid so that ties and shared axes are common. */
    @Test
    public void nearestMatchesBruteForceFarthestFirst() throws Exception {
        // Fixed seed: a failing trial number repeats on every run.
        Random random = new Random(7);
        for (int trial = 0; trial < 500; trial++) {
            int n = 1 + random.nextInt(25);
            // Arrays hash by identity, so duplicate coordinates stay separate entries and the tree
            // must count every one.
            Map<double[], double[]> items = new HashMap<>();
            for (int i = 0; i < n; i++) {
                double[] p = {random.nextInt(8), random.nextInt(8)};
                items.put(p, p);
            }
            // Keys on a half-unit grid from 0 to 7.5 sit on or between points, so ties are
            // frequent.
            double[] key = {random.nextInt(16) / 2.0, random.nextInt(16) / 2.0};
            int count = 1 + random.nextInt(4);
            KdTree<double[]> tree = new KdTree<>(2, items);
            assertEquals(n, tree.getSize());

            List<Double> expected = new ArrayList<>();
            for (double[] p : items.keySet()) {
                expected.add(sqd(p, key));
            }
            Collections.sort(expected);
            // The count smallest distances, capped at n, reversed to farthest first: distances 1,
            // 2, 5, 9 with count 3 become 5, 2, 1.
            expected = new ArrayList<>(expected.subList(0, Math.min(count, n)));
            Collections.reverse(expected);

            List<Double> got = new ArrayList<>();
            for (double[] p : tree.nearest(key, count)) {
                got.add(sqd(p, key));
            }
            assertEquals("trial " + trial, expected, got);
        }
    }

    @Test
    public void emptyResultsAndWrongKeyLength() throws Exception {
        Map<double[], String> items = new HashMap<>();
        assertTrue(new KdTree<>(2, items).nearest(new double[]{0, 0}, 3).isEmpty());
        items.put(new double[]{1, 1}, "a");
        items.put(new double[]{2, 2}, "b");
        KdTree<String> tree = new KdTree<>(2, items);
        assertTrue(tree.nearest(new double[]{0, 0}, 0).isEmpty());
        assertEquals(2, tree.nearest(new double[]{0, 0}, 3).size());
        try {
            tree.nearest(new double[]{0, 0, 0}, 3);
            fail("a 3-d key in a 2-d tree");
        } catch (KdTreeException expected) {
        }
    }
}
