// Stand-in for Flutter's BinaryMessenger: carries method calls by channel name between the app and the Dart side.
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries encoded ByteBuffer messages; this one passes MethodCall objects.
 */
public interface BinaryMessenger {
  /** Sends a call from the app to the Dart side; the answer, if any, reaches reply. */
  void send(String channel, MethodCall call, MethodChannel.Result reply);

  /** Names the handler for calls that the Dart side sends on channel. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
