// Stand-in for Flutter's DartExecutor: the engine's messenger, where the Dart side plugs in.
// Both ways a call and its answer are delivered on the main thread after the sending call has
// returned, as Flutter delivers them.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  /** The Dart side: receives the app's calls with the channel they were sent on. */
  public interface DartSide {
    void onMethodCall(String channel, MethodCall call, MethodChannel.Result reply);
  }

  private final Handler mainThread = new Handler(Looper.getMainLooper());
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartSide dartSide;

  public void setDartSide(DartSide dartSide) {
    this.dartSide = dartSide;
  }

  /** A call from the Dart side to the app's handler on channel; none there answers notImplemented. */
  public void callFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.Result answer = onMainThread(reply);
    mainThread.post(() -> {
      MethodChannel.MethodCallHandler handler = handlers.get(channel);
      if (handler == null) {
        answer.notImplemented();
      } else {
        handler.onMethodCall(call, answer);
      }
    });
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.Result answer = onMainThread(reply);
    mainThread.post(() -> {
      if (dartSide == null) {
        answer.notImplemented();
      } else {
        dartSide.onMethodCall(channel, call, answer);
      }
    });
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  private MethodChannel.Result onMainThread(MethodChannel.Result reply) {
    // Each answer is posted again to the main thread, so reply runs later and never inside the
    // handler's own call to success, error or notImplemented. Nothing here stops a second answer
    // to the same call, whereas Flutter throws IllegalStateException when a reply to an incoming
    // message is submitted twice.
    return new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        if (reply != null) {
          mainThread.post(() -> reply.success(result));
        }
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (reply != null) {
          mainThread.post(() -> reply.error(errorCode, errorMessage, errorDetails));
        }
      }

      @Override
      public void notImplemented() {
        if (reply != null) {
          mainThread.post(reply::notImplemented);
        }
      }
    };
  }
}
