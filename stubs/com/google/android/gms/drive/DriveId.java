/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): a
 * DriveId names one file in the local Drive folder (see DriveResourceClient) by its file name.
 * It is Parcelable, as it travels in Intents and Bundles.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {

    private final String name;

    DriveId(String name) {
        this.name = name;
    }

    /**
     * For whoever answers the file picker: the encoded form is the file's name in the folder.
     */
    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
