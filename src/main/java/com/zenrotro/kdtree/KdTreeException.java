/*
 * Checked exception that nearest throws when a query key's length differs from the tree's
 * dimensions.
 */
package com.zenrotro.kdtree;

public class KdTreeException extends Exception {
    public KdTreeException(String message) {
        super(message);
    }
}
