/*
 * Wires the app's native channels into the Flutter engine and tells Dart when the user returns
 * from the terminal screen. configureFlutterEngine sets up the two embedding-style channels
 * directly and the two Registrar-style plugins through a shim registry. It then hands the activity
 * context to FlutterNativePlugin, which reads its logo resource through it.
 */
package com.valvoro.cspcode;

import android.util.Log;

import com.valvoro.cspcode.plugin.FlutterAlipayPlugin;
import com.valvoro.cspcode.plugin.FlutterCodeEditorPlugin;
import com.valvoro.cspcode.plugin.FlutterImagePlugin;
import com.valvoro.cspcode.plugin.FlutterNativePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

  public static MainActivity instance;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {

    instance = this; // 静态变量，确保可以在静态方法中访问
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    // 在configureFlutterEngine中调用Plugin的初始化
    FlutterNativePlugin.setupChannel(flutterEngine, this);
    FlutterCodeEditorPlugin.setupChannel(flutterEngine, this);

    // The shim registry lets plugins written against the older PluginRegistry.Registrar interface
    // register with this FlutterEngine; each registrarFor key names one plugin.
    ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);

    PluginRegistry.Registrar flutterRegistrar = shimPluginRegistry.registrarFor("com.valvoro.cspcode.FlutterAlipayPlugin");
    // 使用flutterRegistrar来注册插件
    FlutterAlipayPlugin.registerWith(flutterRegistrar);

    PluginRegistry.Registrar flutterImageRegistrar = shimPluginRegistry.registrarFor("com.valvoro.cspcode.FlutterImagePlugin");
    FlutterImagePlugin.register(flutterImageRegistrar);
    // 保存这个全局上下文引用，以便在FlutterNativePlugin中使用
    FlutterNativePlugin.appContext = this.getContext();
  }

  @Override
  protected void onResume() {
    // 在onResume中发送event
    super.onResume();
    // Every resume reaches onReturnFromTerm, but it sends an event only when openTermActivity set
    // returnPending beforehand.
    Log.i("flutter", "flutter activity onResume......");
    FlutterNativePlugin.onReturnFromTerm(); // 处理从终端页面返回的事件
  }

}
