/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): the
 * opened contents of one file of the local Drive folder.
 */
package com.google.android.gms.drive;

import java.io.InputStream;

public class DriveContents {

    private final InputStream inputStream;

    DriveContents(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
