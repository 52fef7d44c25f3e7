/*
 * One static method ties channelName to the registrar's messenger, so the class keeps no instance
 * state; each registerWith call creates its own FlutterImagePlugin as the handler.
 */
package com.valvoro.cspcode.plugin;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Opens the Alipay channel; its calls, "pay" among them, are handled by FlutterImagePlugin.
 */
public class FlutterAlipayPlugin {

  public static String channelName = "com.valvoro.cspcode/FlutterAlipayPlugin";

  public static void registerWith(PluginRegistry.Registrar registrar) {
    MethodChannel channel = new MethodChannel(registrar.messenger(), channelName);
    channel.setMethodCallHandler(new FlutterImagePlugin(registrar));
  }
}
