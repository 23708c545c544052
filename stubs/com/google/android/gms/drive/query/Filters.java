/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): builds
 * the filters as plain descriptions.
 */
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter contains(SearchableField field, String value) {
        return new Filter("contains(" + field + ",\"" + value + "\")");
    }

    public static Filter or(Filter filter, Filter... additionalFilters) {
        StringBuilder description = new StringBuilder("or(").append(filter);
        for (Filter f : additionalFilters) {
            description.append(',').append(f);
        }
        return new Filter(description.append(')').toString());
    }
}
