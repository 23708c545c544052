/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): a file
 * field a filter can test.
 */
package com.google.android.gms.drive.query;

public final class SearchableField {

    public static final SearchableField TITLE = new SearchableField("title");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
