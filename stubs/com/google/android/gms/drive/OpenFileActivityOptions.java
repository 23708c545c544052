/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): what the
 * Drive file picker is asked to show.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

public class OpenFileActivityOptions {

    final Filter selectionFilter;

    private OpenFileActivityOptions(Filter selectionFilter) {
        this.selectionFilter = selectionFilter;
    }

    public static class Builder {

        private Filter selectionFilter;

        public Builder setSelectionFilter(Filter filter) {
            selectionFilter = filter;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(selectionFilter);
        }
    }
}
