/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): the
 * file a DriveId names.
 */
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

public class DriveFile {

    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    DriveId getDriveId() {
        return driveId;
    }
}
