/*
 * Lets the native code editor report back to Dart by invoking Dart methods that save edited code
 * and run outcomes, and offers a string comparison that tolerates one trailing space or newline.
 * setupChannel must run before either save method, because both use the static channel it assigns.
 */
package com.valvoro.cspcode.plugin;

import android.app.Activity;
import android.util.Log;

import com.valvoro.cspcode.codeEditor.CodeEditorActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterCodeEditorPlugin {

  public static String channelName = "com.valvoro.cspcode/FlutterCodeEditorPlugin";
  static MethodChannel channel;


  public static void setupChannel(FlutterEngine flutterEngine, Activity activity) {
    channel = new MethodChannel(flutterEngine.getDartExecutor(), channelName);
    // Incoming calls on this channel are dispatched by a FlutterNativePlugin handler, so they use
    // the same method names as the flutterNative channel.
    FlutterNativePlugin callHandler = new FlutterNativePlugin();
    channel.setMethodCallHandler(callHandler);

  }


  /**
   * Sends the file name, time and text as one map under saveCodeEvent; Dart's reply, not this
   * call, decides whether an open editor shows the success or the failure message.
   */
  public static void saveCodeText(String fileName, String codeText, String fileTime) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("fileName", fileName);
    arguments.put("fileTime", fileTime);
    arguments.put("codeText", codeText);
    // 使用之前设置的channel来调用Dart方法
    channel.invokeMethod("saveCodeEvent", arguments, new MethodChannel.Result() {
      // Runs when Dart replies, possibly after the editor has closed and cleared instance.
      @Override
      public void success(Object result) {
        // 处理Dart方法调用成功时的逻辑
        Log.e("codeEdit","success="+result);
        // 进行UI操作
        if (CodeEditorActivity.instance != null) {
          CodeEditorActivity.instance.getMessenger().showMessage("保存成功");
        }

      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        // 处理Dart方法调用出错时的逻辑
        Log.e("codeEdit","error="+errorCode);
        // 进行UI操作
        if (CodeEditorActivity.instance != null) {
          CodeEditorActivity.instance.getMessenger().showMessage("保存失败");
        }

      }

      @Override
      public void notImplemented() {
        // 处理Dart方法没有实现时的逻辑
        Log.e("codeEdit","notImplemented");

      }
    });
  }


  /**
   * Passing null as the result means Dart's reply is ignored; run_success is sent as the string
   * True or Error under isTrue.
   */
  public static void saveTrueOrFalse(String fileName, boolean run_success) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("fileName", fileName);
    arguments.put("isTrue", run_success ? "True" : "Error");
    // 使用之前设置的channel来调用Dart方法
    channel.invokeMethod("saveTrueOrFalseEvent",arguments,null);


  }

  /**
   * Strips at most one trailing space or newline from each side before the second compare, so
   * "abc\n" equals "abc " but "abc\n\n" does not equal "abc"; both arguments must be non-null.
   */
  public static boolean equalsIgnoringTrailingNewline(String strLeft, String strRight) {

    if (strLeft.equals(strRight)) {
      return true;
    }
    // 移除字符串末尾的一个空格或 \n 字符
    if(!strLeft.isEmpty() && (strLeft.charAt(strLeft.length() - 1) == ' ' || strLeft.charAt(strLeft.length() - 1) == '\n')){
      strLeft = strLeft.substring(0, strLeft.length() - 1);
    }
    if(!strRight.isEmpty() && (strRight.charAt(strRight.length() - 1) == ' '|| strRight.charAt(strRight.length() - 1) == '\n')){
      strRight = strRight.substring(0, strRight.length() - 1);
    }

    // 再次比较字符串内容
    return strLeft.equals(strRight);
  }


}
