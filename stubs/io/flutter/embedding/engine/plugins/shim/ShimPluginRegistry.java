// Stand-in for Flutter's ShimPluginRegistry: hands v1 registrars over the engine's messenger.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry {
  private final FlutterEngine engine;

  public ShimPluginRegistry(FlutterEngine engine) {
    this.engine = engine;
  }

  /**
   * pluginKey is ignored here, whereas Flutter's shim throws when a key is reused.
   */
  public PluginRegistry.Registrar registrarFor(String pluginKey) {
    return new PluginRegistry.Registrar() {
      @Override
      public BinaryMessenger messenger() {
        return engine.getDartExecutor();
      }

      @Override
      public Activity activity() {
        return engine.getActivity();
      }
    };
  }
}
