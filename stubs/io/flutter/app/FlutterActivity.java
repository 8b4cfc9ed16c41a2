/*
 * Stand-in for Flutter's embedding (the host program, not served here): an activity with its
 * Dart side's messenger.
 */
package io.flutter.app;

import android.app.Activity;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {
    private final FlutterView flutterView = new FlutterView();

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
