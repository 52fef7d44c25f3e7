/*
 * Bridges the flutterNative channel to native work. It runs shell commands in a background
 * terminal session or a terminal activity, unpacks a bundled gcc on first use, writes files under
 * the app's private HOME directory, builds QR share images and opens the native code editor.
 * onMethodCall dispatches by method name to static helpers that share static state: the channel,
 * the activity from setupChannel, the lazily created session and the returnPending flag.
 * setupChannel must run before most helpers, and background threads hand results back through
 * runOnUiThread before calling into Dart.
 */
package com.valvoro.cspcode.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valvoro.cspcode.R;
import com.valvoro.cspcode.codeEditor.CodeEditorActivity;
import com.valvoro.cspcode.util.AssetZipExtractor;
import com.valvoro.cspcode.util.QrCodeGenerator;
import com.valvoro.cspcode.util.SharedPrefsHelper;
import com.valvoro.cspcode.util.TerminalSession;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import jackpal.androidterm.Term;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FlutterNativePlugin implements MethodChannel.MethodCallHandler {
    static MethodChannel channel;

    //与前台flutter的桥梁消息通道
    public static String CHANNEL = "com.valvoro.cspcode/flutterNative";

    /**
     * The activity passed to setupChannel; used for private directories, strings, starting
     * activities and posting to the UI thread.
     */
    static Activity activity;

    /**
     * One shell session reused by every executeInTerminal call until closeSession hangs it up and
     * clears it.
     */
    public static TerminalSession session;

    /**
     * Set by openTermActivity and cleared by onReturnFromTerm, so the next resume sends one
     * onWindowReturnEvent and later resumes send none.
     */
    public static boolean returnPending = false;

    /**
     * Set by MainActivity after the channels are set up; downloadShareImage loads the logo
     * resource through it.
     */
    public static Context appContext;


    public static void setupChannel(FlutterEngine flutterEngine, Activity activity) {
        FlutterNativePlugin.activity = activity;

        channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        FlutterNativePlugin callHandler = new FlutterNativePlugin();
        channel.setMethodCallHandler(callHandler);


    }

    //发送事件到前台flutter
    public static void sendEvent(String name, Object param) {
        channel.invokeMethod(name, param);
    }



    // 将gcc所在路径导入$PATH
    public static String gccPathExport() {
        // Builds one shell line that appends three directories under the private gcc directory to
        // PATH: gcc/bin, gcc/arm-linux-androideabi/bin and gcc/libexec; getDir creates that
        // directory if it is missing.
        String home = activity.getDir("gcc", Context.MODE_PRIVATE).getPath();
        String pathExport = "export PATH=$PATH:" + home + "/gcc/bin:" + home + "/gcc/arm-linux-androideabi/bin:" + home + "/gcc/libexec";
        pathExport = pathExport + "\r";
        return pathExport;
    }

    public static void executeInTerminal(String shellCmd) {
        // The first command creates the session and sets the message shown when its process exits;
        // later commands write into the same shell.
        if (session == null) {
            session = new TerminalSession(null, "");
            session.setExitCommand(activity.getString(R.string.process_exit_message));
        }
        // The carriage return submits the line, as pressing Enter would in the terminal.
        shellCmd = shellCmd.concat("\r");
        session.write(shellCmd);
    }

    /**
     * Unlike executeInTerminal, this opens the Term activity with the PATH export and the command
     * as extras, and marks returnPending so MainActivity.onResume notifies Dart when the user
     * comes back.
     */
    public static void openTermActivity(String shellCmd) {
        String pathExport = gccPathExport();
        Intent intent = new Intent(activity, Term.class);
        intent.putExtra("export_path", pathExport);
        intent.putExtra("cmdText", shellCmd);
        activity.startActivity(intent);
        returnPending = true;
    }

    public static void onGccUnzipFinished() {
        // Runs on the UI thread because initGcc may call this from its worker thread, and both the
        // status view and the method channel must be touched from the main thread.
        Runnable finishRun = new Runnable() {
            public void run() {
                if (CodeEditorActivity.instance != null ) {
                    CodeEditorActivity.instance.dismissStatus();
                }
                sendEvent("gccUnzipFinish", 0);

            }
        };
        activity.runOnUiThread(finishRun);
    }

    public static void runCompileCmd(String cmd_str) {
        // For gcc a.c the shell receives cd;export PS1='';gcc a.c;exit and a carriage return: it
        // starts in the home directory, prints no prompt and exits when the command ends.
        cmd_str = "cd;export PS1='';" + cmd_str + ";exit";
        executeInTerminal(cmd_str);
    }



    /**
     * Clearing the field after hangup makes the next executeInTerminal start a new session.
     */
    public static void closeSession() {
        if (session != null) {
            session.hangup();
            session = null;
        }
    }


    public static void onReturnFromTerm() {
        // Checking and clearing the flag first means resumes not preceded by openTermActivity send
        // nothing.
        if(returnPending){
            returnPending = false;
            sendEvent("onWindowReturnEvent", 888);

        }

    }


    public static void runCommandWithLog(String shellCmd) {
        String command = "cd;export PS1='';" + shellCmd+";exit";
        executeInTerminal(command);

            Log.i("flutter compile", "runExecCmd.............");


    }

    public static void initGcc(){
        SharedPrefsHelper sp = SharedPrefsHelper.getInstance(activity);
        // Opens the termSaveData preferences before the flag is read through getInstance(null)
        // below.
        sp.open("termSaveData", Context.MODE_PRIVATE);
        // 首次使用时解压gcc
        Boolean  isUnzipGcc = false;
        // If isUnzipGcc is unset, so the default false is returned, extraction runs on a new
        // thread; otherwise completion is reported at once.
        if (!(boolean) SharedPrefsHelper.getInstance(null).get("isUnzipGcc", isUnzipGcc)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The status message is posted to the editor's UI thread, and only while an
                    // editor instance exists.
                    if (CodeEditorActivity.instance != null) {
                        CodeEditorActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 在这里执行UI更新操作
                                if(CodeEditorActivity.instance != null ){
                                    CodeEditorActivity.instance.showStatus("正在初始化编译器......");
                                }

                            }
                        });

                    }
                    String gccHome = activity.getDir("gcc", Context.MODE_PRIVATE).getPath();
                    try {
                        AssetZipExtractor.extractZip(activity, "gcc.zip", gccHome);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each chmod 700 gives the owner read, write and execute on one directory;
                    // exec starts the process without waiting for it to finish.
                    try {
                        // 尝试在后台线程中执行Shell命令
                        Runtime.getRuntime().exec("chmod 700 " + gccHome + "/gcc/bin");
                        Runtime.getRuntime().exec("chmod 700 " + gccHome + "/gcc/arm-linux-androideabi/bin");
                        Runtime.getRuntime().exec("chmod 700 " + gccHome + "/gcc/libexec/bin");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The flag is stored after both try blocks, so it becomes true even when
                    // extraction or chmod threw, and later calls skip extraction.
                    SharedPrefsHelper.getInstance(null).put("isUnzipGcc", true);
                    Log.i("flutter_term", "解压GCC完成");
                    onGccUnzipFinished();
                }

            });
            t.start();
        } else{

            Log.i("flutter_term", "GCC初始化完成");
            onGccUnzipFinished();
        }
    }





    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.e("FlutterNativePlugin", call.method);
        // Branches that fall through without returning (compile, runCmd, runCmdByUI, compileExit)
        // reply true at the end; the command's output is not part of the reply.
        if(call.method.equals("compile")){
            Log.i("flutter compile","start compile.............");
            runCompileCmd(call.arguments.toString());

        } else if (call.method.equals("runCmd")) {
            runCommandWithLog(call.arguments.toString());
        } else if(call.method.equals("runCmdByUI")){
            openTermActivity(call.arguments.toString());
        }  else if (call.method.equals("setFilePrime")) {
            String filePath = call.arguments.toString();
            try {
                makeHomeFileAccessible(filePath);
                result.success(true);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                result.error("IOException", e.getMessage(), null);
                return;
            }
        }  else if (call.method.equals("compileExit")) {
            closeSession();
        }  else if (call.method.equals("isExit")) {
            // Answers false without looking at any session.
            result.success(false);
            return;
        }
        else if (call.method.equals("setFileRWEAble")) {
            // Expects a list of two strings: index 0 is the content, index 1 the file name
            // relative to HOME.
            ArrayList<String> arg = (ArrayList<String>) call.arguments;
            String content = arg.get(0).toString();
            String fileName = arg.get(1).toString();
            try {
                writeHomeFile(content, fileName);
                result.success(true);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                result.error("IOException", e.getMessage(), null);
                return;
            }
        } else if (call.method.equals("makeShareImage")){
            ArrayList<Object> arg = (ArrayList<Object>) call.arguments;
            String content = arg.get(0).toString();
            String url = arg.get(1).toString();
            String path = arg.get(2).toString();
            // Numbers are parsed from their text, so ints or numeric strings both work, while a
            // value such as 1.5 throws NumberFormatException.
            int overlayWidth = Integer.parseInt(arg.get(3).toString());
            int overlayHeight = Integer.parseInt(arg.get(4).toString());
            int x = Integer.parseInt(arg.get(5).toString());
            int y = Integer.parseInt(arg.get(6).toString());
            int overlayLineWidth = Integer.parseInt(arg.get(7).toString());
            downloadShareImage(content, url, path,overlayWidth,overlayHeight,x, y, overlayLineWidth);
            // Like saveShareImage, replies true before the download thread has done anything.
            result.success(true);
            return;

        } else if(call.method.equals("unZipGccFile")){
            // Returns without calling result; completion arrives later as the gccUnzipFinish
            // event.
            initGcc();
            return;
        }
        else if (call.method.equals("jumpNativeUI")) {
            // Unboxing to int throws NullPointerException if uiModel or compileModel is missing;
            // the Dart key uiModel travels on as the extra uiModule.
            int uiModule =  call.argument("uiModel");
            String codeText =  call.argument("codeText");
            String saveFileName =  call.argument("saveFileName");
            String saveFileTime =  call.argument("saveFileTime");
            int compileModel =  call.argument("compileModel");
            ArrayList codeParamList =  call.argument("codeParamList");
            ArrayList codeResult =  call.argument("codeResult");
            Intent intent = new Intent(activity, CodeEditorActivity.class);
            intent.putExtra("uiModule", uiModule);
            intent.putExtra("compileModel", compileModel);
            intent.putExtra("strCode", codeText);
            intent.putExtra("saveFileName", saveFileName);
            intent.putExtra("saveFileTime", saveFileTime);
            intent.putExtra("codeParamList", codeParamList);
            intent.putExtra("codeResult", codeResult);
            activity.startActivity(intent);
            return;
        }
        else {
            result.notImplemented();
            return;
        }
        result.success(true);

    }


    public void makeHomeFileAccessible(String filePath) throws IOException {
        // getDir resolves the app's private HOME directory, creating it if needed; filePath is
        // appended after a slash and may name subfolders, which must already exist for
        // createNewFile to succeed.
        String home = activity.getDir("HOME", Context.MODE_PRIVATE).getPath();
        File file = new File(home + "/" + filePath);

        if (!file.exists()) {
            file.createNewFile();
        }

        // 对本应用开放读、执行、写权限
        file.setReadable(true, true);
        // As with setReadable above, the second argument true limits each permission to the owning
        // app.
        file.setExecutable(true, true);
        file.setWritable(true, true);
    }

    public static void writeHomeFile(String content, String filePath) throws IOException {
        String home = activity.getDir("HOME", Context.MODE_PRIVATE).getPath();
        File file = new File(home + "/" + filePath);

        if (!file.exists()) {
            file.createNewFile();
        }

        // 对本应用开放读、执行、写权限
        file.setReadable(true, true);
        file.setExecutable(true, true);
        file.setWritable(true, true);

        // Opening without append truncates the file, so the new content replaces the old; getBytes
        // uses the platform default charset.
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes());
        out.close();
    }


    /**
     * Unlike saveShareImage, the logo comes from the bundled logo108 resource and only the content
     * image is downloaded; a non-200 status or an empty content ends the thread with no file and
     * no event.
     */
    public static String downloadShareImage(final String content,final String url, final String path,final int overlayWidth, final int overlayHeight, final int x, final int y, final int overlayLineWidth) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL imageUrl = new URL(url);

                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    int imageResponse = conn.getResponseCode();
                    if (imageResponse == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        System.out.println("加载网络图片完成");

                        // This check comes after the download, so an empty content still costs one
                        // request.
                        if (content.length()<=0){
                            return;
                        }
                        // 加载logo
                        Resources resources = appContext.getResources();
                        InputStream is2 = resources.openRawResource(R.drawable.logo108);
                        Bitmap logo = BitmapFactory.decodeStream(is2);
                        is2.close();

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
                            qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            // The new JPEG's path is sent to Dart only after the write succeeds.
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

        // Returns the directory argument at once, before the thread finishes.
        return path;
    }

    //发送 图片文件路径 到前台flutter
    public static void sendFilePath(String str){
        // The download thread cannot call the channel directly, so the event is posted to the
        // activity's UI thread.
        Runnable sendFilePathRun = new Runnable() {
            public void run() {
                sendEvent("filePath", str);
            }
        };
        activity.runOnUiThread(sendFilePathRun);
    }


}
