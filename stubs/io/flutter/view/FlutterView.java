/*
 * Stand-in for Flutter's embedding (the host program, not served here): the messenger between
 * one activity and its Dart side. Calls come in with send(); invokeMethod goes to dartListener.
 */
package io.flutter.view;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView {

    /** The Dart side's end: receives each invokeMethod of the Java side. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public DartListener dartListener;

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side, handed to the handler registered for its channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(call, result);
    }

    public void invoke(String channel, String method, Object arguments) {
        if (dartListener != null) dartListener.onInvoke(channel, method, arguments);
    }
}
