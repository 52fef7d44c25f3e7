// Stand-in for Flutter's PluginRegistry: only the v1 Registrar that the shim hands out.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
  /**
   * Flutter's Registrar declares many more methods than these two.
   */
  interface Registrar {
    BinaryMessenger messenger();

    Activity activity();
  }
}
