/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): a file
 * filter, kept as its description, e.g. or(contains(title,".csv"),contains(title,".CSV")).
 */
package com.google.android.gms.drive.query;

public final class Filter {

    private final String description;

    Filter(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
