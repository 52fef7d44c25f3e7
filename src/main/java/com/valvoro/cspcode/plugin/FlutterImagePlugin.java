/*
 * Serves the flutterImagePlugin channel: one route starts an Alipay payment and returns its
 * result, the other builds a QR share image from two downloaded pictures and saves it as a JPEG.
 * register creates the channel and a handler whose constructor stores the Registrar in a static
 * field. Payment and the file-path event later read the current activity from that field. Image
 * work runs on a plain thread, and the saved file's path reaches Dart later as a separate filePath
 * event posted to the UI thread.
 */
package com.valvoro.cspcode.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;

import com.valvoro.cspcode.util.QrCodeGenerator;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FlutterImagePlugin implements MethodChannel.MethodCallHandler {



  /**
   * Shared by every instance, so the most recent constructor call wins.
   */
  public static PluginRegistry.Registrar registrar;

  static MethodChannel channel;

  /** Where saveShareImage downloads the logo from; a run or test may point it elsewhere. */
  public static String logoUrl = "https://static.app.example/config/app/images/logo.png";

  public static void register(PluginRegistry.Registrar registrar) {
    channel = new MethodChannel(registrar.messenger(), "flutterImagePlugin");
    channel.setMethodCallHandler(new FlutterImagePlugin(registrar));
  }


  public FlutterImagePlugin(PluginRegistry.Registrar r) {
    registrar = r;
  }





  //唤醒 前台调用 支付宝函数
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("pay")) {
      final String payInfo = call.argument("payInfo");
      payAlipay(registrar.activity(), payInfo, result);
    }
    else if (call.method.equals("makeShareImage")) {
      final String string = call.argument("string");
      final String imageUrl = call.argument("imageUrl");
      final String path = call.argument("path");
      // Each value read into an int is unboxed, so a missing key or a null value throws
      // NullPointerException here before the image work starts.
      final int w = call.argument("w");
      final int h = call.argument("h");
      final int x = call.argument("x");
      final int y = call.argument("y");
      final int code = call.argument("code");
      // Arguments map by position: w to overlayWidth, h to overlayHeight, code to
      // overlayLineWidth.
      saveShareImage(string, imageUrl, path, w, h, x, y, code, result);

    }
    else {
      result.notImplemented();
    }
  }


  //发送事件到前台flutter
  public static void sendEvent(String name, Object param){
    // Uses this plugin's own channel, so it works only after register has run.
    channel.invokeMethod(name, param);
  }

  //发送 图片文件路径 到前台flutter
  public static void sendFilePath(String str){
    Runnable sendFilePathRun = new Runnable() {
      public void run() {
        sendEvent("filePath", str);
      }
    };
    // Posted to the UI thread because the image thread calls this, and Flutter method channels
    // must be invoked on the platform's main thread.
    registrar.activity().runOnUiThread(sendFilePathRun);
  }


  //支付宝支付唤醒
  public static void payAlipay(final Activity activity, final String payInfo,
                        final MethodChannel.Result result) {
    // PayTask.payV2 blocks, so it runs in doInBackground; onPostExecute then replies on the UI
    // thread with the returned map.
    new AsyncTask<String, Object, Map<String, String>>() {
      @Override
      protected Map<String, String> doInBackground(String... strings) {
        try {
          PayTask alipay = new PayTask(activity);
          return alipay.payV2(payInfo, true);
        } catch (Exception ex) {
          // Any exception is folded into the result map under the $error key, which onPostExecute
          // uses to choose error over success.
          Map<String, String> result = new HashMap<>();
          result.put("$error", ex.getMessage());
          return result;
        }
      }

      @Override
      protected void onPostExecute(Map<String, String> stringStringMap) {
        String error = stringStringMap.get("$error");
        if (error != null) {
          result.error(error, "支付发生错误", null);
        } else {
          result.success(stringStringMap);
        }
      }
    }.execute();
  }




  /**
   * 分享二维码图片开始-------------------
   */
  public static String saveShareImage(final String content,final String url, final String path,final int overlayWidth, final int overlayHeight, final int x, final int y, final int overlayLineWidth, final MethodChannel.Result result) {
    // 开启线程
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // The logo must download with HTTP 200 first; any other status ends the thread without
          // saving a file or sending an event.
          URL logoImageUrl = new URL(logoUrl);
          HttpURLConnection conn = (HttpURLConnection) logoImageUrl.openConnection();
          int response = conn.getResponseCode();
          if (response != HttpURLConnection.HTTP_OK) {
            return;
          }
          Bitmap logo = BitmapFactory.decodeStream(conn.getInputStream());
          // 加载网络图片
          URL imageUrl = new URL(url);
          conn = (HttpURLConnection) imageUrl.openConnection();
          int imageResponse = conn.getResponseCode();
          if (imageResponse == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            System.out.println("加载网络图片完成");

            // 生成二维码图片
            Bitmap qrCodeBitmap = QrCodeGenerator.createQrCode(content, logo, bitmap, 0.2f, overlayWidth, overlayHeight, x, y, overlayLineWidth);


            // 保存文件
            File wallpaperDirectory = new File(path);
            if (!wallpaperDirectory.exists()) {
              wallpaperDirectory.mkdirs();
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(wallpaperDirectory, fileName);
            try {
              FileOutputStream fos = new FileOutputStream(file);
              // Quality 100 is the highest JPEG setting; the path is sent to Dart only after the
              // stream closes without an exception.
              qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
              fos.flush();
              fos.close();
              sendFilePath(file.getPath());
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            System.out.println("加载网络图片失败");
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    thread.start();
    // Replies true as soon as the thread starts, before any download, so success here means only
    // that the work was launched.
    result.success(true);



    // The returned value is the directory argument, not the saved file.
    return path;
  }
  /**
   * 分享二维码结束-------------------
   */


}
