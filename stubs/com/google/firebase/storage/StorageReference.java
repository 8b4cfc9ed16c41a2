/*
 * Replacement for Firebase Storage's references (a cloud service, not here): a path in the local
 * folder that stands for the bucket.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Succeeds with the object's Uri when it exists, and fails when it does not. */
    public Task<Uri> getDownloadUrl() {
        if (file.isFile()) return new Task<>(Uri.fromFile(file), null);
        return new Task<>(null, new FileNotFoundException("Object does not exist at location: " + file));
    }
}
