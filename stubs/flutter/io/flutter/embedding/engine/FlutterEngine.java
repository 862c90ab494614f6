// Stand-in for Flutter's FlutterEngine; its Dart executor is the messenger itself.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    public BinaryMessenger getDartExecutor() { return dartExecutor; }
}
