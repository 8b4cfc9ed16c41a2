/*
 * Stand-in for Flutter's embedding (the host program, not served here): a named channel on a
 * messenger, both ways.
 */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
    }

    private final FlutterView messenger;
    private final String name;

    public MethodChannel(FlutterView messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.invoke(name, method, arguments);
    }
}
