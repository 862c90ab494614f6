// Stand-in for Flutter's BinaryMessenger: hands a call from the Dart side to its channel's handler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() { return this; }

    // What the Dart side does.
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        if (handlers.containsKey(channel)) handlers.get(channel).onMethodCall(call, result);
        else result.notImplemented();
    }
}
