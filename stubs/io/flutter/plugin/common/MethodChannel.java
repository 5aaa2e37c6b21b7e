// Stand-in for Flutter's MethodChannel: a named channel on the stand-in messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Native code calling Dart: the messenger records it for the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sentToDart.add(new Object[] {name, method, arguments});
    }
}
