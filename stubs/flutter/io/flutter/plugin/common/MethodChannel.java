// Stand-in for Flutter's MethodChannel, its handler and its Result.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler { void onMethodCall(MethodCall call, Result result); }

    public interface Result {
        void success(Object result);
        void error(String code, String message, Object details);
        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) { messenger.handlers.put(name, handler); }
}
