/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central): Drive's
 * files are the real files in one local folder, new File(context.getFilesDir(), "drive"), and a
 * DriveId names one of them by its file name. Only reading is offered.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DriveResourceClient {

    private final File folder;

    DriveResourceClient(Context context) {
        folder = new File(context.getFilesDir(), "drive");
    }

    /**
     * A completed task: its contents read the named file, or it fails when the file is missing.
     * The files are only read, whatever the mode.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        try {
            return Tasks.forResult(new DriveContents(
                    new FileInputStream(new File(folder, file.getDriveId().getName()))));
        } catch (FileNotFoundException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> discardContents(DriveContents contents) {
        try {
            contents.getInputStream().close();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
