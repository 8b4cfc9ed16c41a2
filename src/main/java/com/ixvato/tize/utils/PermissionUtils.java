/*
 * Checks for the record-audio permission on Android 6 and later. When it is missing, it requests
 * it together with storage read and write access, and it checks the result when the request
 * returns.
 */
package com.ixvato.tize.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * Request code that ties the permission result back to this request.
     */
    private static int RECORD_AUDIO_REQUEST_CODE = 8081981;
    public static boolean checkExternalStoragePermission(Activity activity) {
        // Older versions grant permissions at install time, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Only the audio permission is tested; the storage permissions are requested alongside
            // it but not checked.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, RECORD_AUDIO_REQUEST_CODE);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public static boolean isAudioPermissionGranted(Activity activity, int requestCode) {
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // A denied result asks again, and the method still returns false.
            PermissionUtils.checkExternalStoragePermission(activity);
        }
        return false;
    }
}
