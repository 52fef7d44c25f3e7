// Stand-in for Flutter's FlutterEngine: runs no Dart, only holds the messenger and its activity.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final Activity activity;

  /**
   * Flutter's engine takes a Context and has no getActivity getter.
   */
  public FlutterEngine(Activity activity) {
    this.activity = activity;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  /** The activity the engine is attached to, which the shim's registrars hand out. */
  public Activity getActivity() {
    return activity;
  }
}
