/*
 * A test harness holding one MainActivity per instance. The constructor resets static app state,
 * builds the activity and installs itself as the receiver of the app's outgoing calls. Tests send
 * calls with call, then run the main looper through waitUntil or idle until an answer or a
 * recorded call appears. await and count read the received list, which keeps every call in arrival
 * order for the life of the instance.
 */
package com.valvoro.cspcode;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvoro.cspcode.codeEditor.CodeEditorActivity;
import com.valvoro.cspcode.plugin.FlutterNativePlugin;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Dart side over the Flutter stand-in's messenger: it sends calls to MainActivity's
 * channels and records the calls that the app makes to Dart, answering them with {@link #reply}.
 */
public class DartSide implements DartExecutor.DartSide {
  /**
   * Default channel of the two-argument call; the toolchain, file and editor calls of the tests go
   * here.
   */
  public static final String NATIVE = "com.valvoro.cspcode/flutterNative";

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  /**
   * Never cleared, so counts only grow during one test.
   */
  public final List<MethodCall> received = new ArrayList<>();
  /** How Dart answers the app's calls: a value, or null to answer with an error. */
  public Object reply = true;
  /**
   * When true, every call and answer is printed, as DartSideExample does.
   */
  public boolean print;

  /** Starts the app as the host does: a fresh MainActivity, with no state left from a last run. */
  public DartSide() {
    try {
      // SharedPrefsHelper keeps a static instance; nulling it through reflection keeps a test from
      // reusing the one left by an earlier test.
      Field helper = com.valvoro.cspcode.util.SharedPrefsHelper.class.getDeclaredField("instance");
      helper.setAccessible(true);
      helper.set(null, null);
    } catch (ReflectiveOperationException e) {
      // A missing field means the harness no longer fits the app, so the test fails at once.
      throw new AssertionError(e);
    }
    // These statics outlive an activity, so they are cleared too, before MainActivity is built.
    FlutterNativePlugin.session = null;
    FlutterNativePlugin.returnPending = false;
    CodeEditorActivity.instance = null;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Installed only after setup; from here on, every call the app makes to Dart reaches
    // onMethodCall.
    activity.getFlutterEngine().getDartExecutor().setDartSide(this);
  }

  @Override
  public void onMethodCall(String channel, MethodCall call, MethodChannel.Result answer) {
    if (print) {
      System.out.println("app -> Dart on " + channel + ": " + call.method + " " + call.arguments);
    }
    // Recorded before it is answered, so await sees the call even when the answer is an error.
    received.add(call);
    if (reply == null) {
      answer.error("failed", "Dart failed", null);
    } else {
      answer.success(reply);
    }
  }

  /** Sends a call on a channel; its answer arrives in the returned Answer. */
  public Answer call(String channel, String method, Object arguments) {
    Answer answer = new Answer(method);
    // The answer may arrive later than this return; get() waits for it.
    activity.getFlutterEngine().getDartExecutor().callFromDart(channel, new MethodCall(method, arguments), answer);
    return answer;
  }

  public Answer call(String method, Object arguments) {
    return call(NATIVE, method, arguments);
  }

  /** A list as Flutter's codec hands it to the app. */
  public static ArrayList<Object> list(Object... items) {
    // Copied into a real ArrayList, so the app can cast or change it, which the fixed-size view
    // from Arrays.asList would not allow.
    return new ArrayList<>(Arrays.asList(items));
  }

  /** Waits until the app has sent method to Dart count times, and returns the last such call. */
  public MethodCall await(String method, int count) {
    // count is a total since the instance began: await("x", 2) returns the second x call once two
    // exist, or the latest one if more have arrived.
    waitUntil(() -> count(method) >= count, 20000);
    List<MethodCall> calls = calls(method);
    return calls.get(calls.size() - 1);
  }

  public MethodCall await(String method) {
    return await(method, 1);
  }

  public int count(String method) {
    return calls(method).size();
  }

  private List<MethodCall> calls(String method) {
    List<MethodCall> calls = new ArrayList<>();
    for (MethodCall call : received) {
      if (call.method.equals(method)) {
        calls.add(call);
      }
    }
    return calls;
  }

  /** Runs the main looper until condition holds; fails after timeoutMillis. */
  public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
    // The condition is checked before any looping, so one that already holds returns at once; the
    // timeout is checked only between steps of about 10 ms.
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      idle(10);
    }
  }

  /** Runs the main looper for about millis. */
  public static void idle(long millis) {
    long end = System.currentTimeMillis() + millis;
    // A do-while, so even idle(0) runs the looper once; each step runs the due main-thread tasks,
    // then sleeps 10 ms so background threads can post more.
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    } while (System.currentTimeMillis() < end);
  }

  /**
   * Holds one sent call's outcome: done turns true on any reply, and a single reply sets one of
   * value, error or notImplemented.
   */
  public class Answer implements MethodChannel.Result {
    private final String method;
    public boolean done;
    public Object value;
    public String error;
    public boolean notImplemented;

    Answer(String method) {
      this.method = method;
    }

    @Override
    public void success(Object result) {
      finish("answers " + result);
      // value is null both before an answer and after a success with null, so check done to tell
      // them apart.
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      finish("answers error " + errorCode + " " + errorMessage);
      error = errorCode;
    }

    @Override
    public void notImplemented() {
      finish("answers notImplemented");
      notImplemented = true;
    }

    private void finish(String text) {
      if (print) {
        System.out.println("Dart <- " + method + ": " + text);
      }
      done = true;
    }

    /** Waits for the answer. */
    public Answer get() {
      // Twenty seconds allows for compiles; an answer that never comes fails the test as timed
      // out.
      waitUntil(() -> done, 20000);
      return this;
    }
  }
}
