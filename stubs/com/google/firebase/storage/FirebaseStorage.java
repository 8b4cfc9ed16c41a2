/*
 * Replacement for Firebase Storage (a cloud service, not here): the default bucket is the local
 * folder named by the system property "firebase.storage.folder" ("firebase-storage" when unset).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.folder", "firebase-storage")));
    }
}
