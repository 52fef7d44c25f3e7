// Stand-in for the registrant that Flutter's tool generates for the app's pub plugins. The Dart
// side is not in this repo, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
  }
}
