/*
 * Edits C or C++ source, compiles it with gcc or g++ in the app's HOME directory, and then either
 * opens the program in a terminal or runs it once per entry of paramList. Each run feeds
 * p_param.txt as standard input and captures standard output in p_result.txt. That output is
 * compared with the matching resultList entry and shown as a row in a CodeResultDialog. Progress
 * lives in state and paramIndex: each call of checkCompileResult, which startCompileCheck
 * schedules on the UI thread through instance, takes the next step for the current state. A
 * DelayedTask ends a run that does not report back in time.
 */
package com.valvoro.cspcode.codeEditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoro.cspcode.R;
import com.valvoro.cspcode.plugin.FlutterCodeEditorPlugin;
import com.valvoro.cspcode.plugin.FlutterNativePlugin;
import com.valvoro.cspcode.util.DelayedTask;

import code.editor.view.CodeView;
import code.editor.view.SyntaxHighlighter;

import ui.common.tips.TipsMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

public class CodeEditorActivity extends Activity {
    /**
     * Static handle that startCompileCheck goes through and that appendResult uses as the dialog
     * context. It is set in onCreate and cleared in finish and onDestroy, so a check that fires
     * after the editor closes does nothing.
     */
    static public CodeEditorActivity instance=null;

    CodeView codeView;
    String homeDir="";
    /**
     * Text passed in as the strCode extra; the highlighter loads it in onCreate.
     */
    String originalCode ="";	//原始代码
    String saveFileName="";
    String saveFileTime="";
    /**
     * 1 runs the program against paramList and grades each result; any other value opens the built
     * program in a terminal after a successful compile.
     */
    int uiModule=0;
    /**
     * 1 compiles the text as C; any other value compiles it as C++.
     */
    int compileModel=0;
    /**
     * Selects the parameter, the expected result and the dialog row of the current run. It is
     * reset to 0 on each press of run.
     */
    int paramIndex=0;   //调用参数索引
    SyntaxHighlighter highlighter;
    TipsMessenger messenger;
    RunState state=RunState.initState;
    ArrayList paramList;                //调用参数列表
    ArrayList resultList;               //期望结果列表
    /**
     * Non-null only while a run is being timed; each path that ends a run cancels and clears it.
     */
    DelayedTask timeoutTimer;           //超时定时器
    /**
     * Created by the first appendResult and reused after that; null until a run starts, which is
     * why result updates check it.
     */
    CodeResultDialog.ResultDialogBuilder resultDialog;

    /**
     * complic means a compile is pending after run was pressed, run means the program was started
     * or the terminal opened, returnResult means a result or timeout has been handled, and
     * timeOutState means the timer fired before the next check.
     */
    enum RunState{
        initState,
        complic,
        run,
        returnResult,
        timeOutState
    }

    //写参数到文件
    private void writeParam(int index){
        // An empty or null list, an index past its end, or a null entry writes an empty parameter
        // file, so the program then reads empty input.
        String param="";
        Object item;
        if(paramList!=null && paramList.size()>0) {
            if( index<paramList.size() ){
                item=paramList.get(index);
                if(item !=null){
                    param=item.toString();
                }
            }
        }
        // Removed before writing so that no earlier parameter stays behind.
        deleteHomeFile("p_param.txt");
        try {
            FlutterNativePlugin.writeHomeFile(param,"p_param.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteHomeFile(String fileName){
        // Names are resolved in homeDir, the directory where the checks look for the command
        // output files.
        File file= new File(homeDir+File.separator+fileName);
        if(file.exists()){
            file.delete();
        }
    }

    private void showErrorDialog(String info){
        //弹出错误对话框
        final EditText editText = new EditText(CodeEditorActivity.this);
        editText.setText(info);

        AlertDialog.Builder inputDialog = new AlertDialog.Builder(CodeEditorActivity.this);
        inputDialog.setTitle("编译失败：").setView(editText);
        inputDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        inputDialog.show();
    }

    private void startTimeout(){
        // A previous timer is cancelled first, so only one timeout is pending per run.
        if( timeoutTimer!=null ) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // The task body posts to the UI thread because it touches views and the state that
        // checkCompileResult also reads.
        TimerTask task= new TimerTask(){
            @Override
            public void run() {
                // Through this activity, not instance, so the program is still ended after the
                // editor has closed.
                CodeEditorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissStatus();
                        if(timeoutTimer!=null){
                            timeoutTimer.cancel();
                            timeoutTimer=null;
                        }
                        Log.e("fultter","代码超时.......");
                        // timeOutState lets the next checkCompileResult skip p_result.txt and go
                        // straight to the next parameter.
                        state=RunState.timeOutState;
                        FlutterNativePlugin.closeSession();      //结束运行的程序
                        if(resultDialog!=null){
                            // The row at paramIndex is the one appendResult added when this run
                            // started.
                            resultDialog.updateResult("超时",paramIndex);
                        }
                    }
                });
            }
        };

        timeoutTimer= new DelayedTask(8000,task);
        timeoutTimer.start();
    }

    private  void checkRunResult(){
        dismissStatus();
        // A missing p_result.txt means the run command did not create it, which is reported as an
        // unknown run error. Otherwise the whole file is read and compared with the expected text
        // for paramIndex.
        File file = new File(homeDir+ File.separator+"p_result.txt");
        if(file.exists() == false){
            String info="执行代码有未知异常，请检查代码.";
            showErrorDialog(info);
        } else {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] b = new byte[fis.available()];
                fis.read(b);
                String strInfo=new String(b);
                fis.close();
                Log.d("run code Result",strInfo+"");
                String expectResult="";
                // Without an expected entry for this index, the output is compared with an empty
                // string; for example, two results with paramIndex 2 compare against "".
                if(resultList.size()>0 && paramIndex<resultList.size()) {
                    expectResult= resultList.get(paramIndex).toString();
                }
                boolean isEqual=FlutterCodeEditorPlugin.equalsIgnoringTrailingNewline(strInfo,expectResult);
                if(isEqual ){
                    // With no dialog there is no row to mark, so the outcome is dropped.
                    if(resultDialog==null)  return;
                    resultDialog.updateResult("正确",paramIndex);
                }else{
                    if(resultDialog==null)  return;
                    resultDialog.updateResult("错误",paramIndex);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    //通过执行文件，验证结果
    private void continueRun(){
        // Example with three parameters: indexes 0, 1 and 2 each run, and when paramIndex reaches
        // 3 the done message shows and the pass state is saved.
        if( paramList!=null ) {
            // Index 0 runs even for an empty list, so code with no parameters still runs once with
            // an empty input file.
            if(paramIndex==0 || paramIndex < paramList.size()){      //执行 后续参数代码
                //继续执行后面的代码，生成结果文件，验证结果
                runCurrentParam();
            } else {
                Log.d("complic", "运行完所有参考数据代码");
                if(messenger!=null) {
                    messenger.showDone("执行完成，请查看结果！");
                }
                // The pass state is saved only for a named file; isPassing reads the row texts
                // that checkRunResult set.
                if(!saveFileName.isEmpty()){
                    FlutterCodeEditorPlugin.saveTrueOrFalse(saveFileName,
                            resultDialog.isPassing());
                }
            }
        }else{
            // A null list also runs once, at index 0, with an empty parameter.
            runCurrentParam();
        }
    }

    private void runCurrentParam(){
        //生成参数文件
        deleteHomeFile("p_result.txt");
        writeParam(paramIndex);
        //执行文件
        state=RunState.run;
        // The shell redirects feed p_param.txt to standard input and write standard output to
        // p_result.txt.
        FlutterNativePlugin.runCommandWithLog("./p_debug.out <p_param.txt >p_result.txt");
        // The timeout starts once the command is issued, and a new row with the running text is
        // added; checkRunResult or the timeout later overwrites that row.
        startTimeout();
        appendResult("运行中");
    }

    private void saveCode(){
        if(codeView==null) return;
        // A named document is saved in place with its saveFileTime; an unnamed one asks for a name
        // first.
        final String code=codeView.getCodeText().getText().toString();
        if( !saveFileName.isEmpty()){
            FlutterCodeEditorPlugin.saveCodeText(saveFileName,code,saveFileTime);
        } else{
            //弹出文件对话框
            final EditText editText = new EditText(CodeEditorActivity.this);
            editText.setHint("请输入保存文件名称");
            AlertDialog.Builder inputDialog = new AlertDialog.Builder(CodeEditorActivity.this);
            inputDialog.setTitle("保存文件：").setView(editText);
            inputDialog.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed name is used only while saveFileName is still empty, and
                            // the file is saved with an empty time.
                            if(saveFileName.isEmpty()) {
                                String fileName = editText.getText().toString();
                                if(fileName.isEmpty()){
                                    messenger.showWarning("请输入文件名！");
                                } else {
                                    FlutterCodeEditorPlugin.saveCodeText(fileName,code,"");
                                }
                            }
                        }
                    });
            inputDialog.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            // Enter is consumed on key down and on key up but only warns about an empty name;
            // saving is left to the positive button.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (event.getAction() != KeyEvent.ACTION_UP)
                            return true;
                        String fileName = editText.getText().toString();
                        if(fileName.isEmpty()){
                            messenger.showWarning("请输入文件名！");
                        }
                        return true;
                    }
                    return false;
                }
            });
            inputDialog.show();
        }
    }

    /**
     * Runs on the UI thread through startCompileCheck. The same call both checks the compile and,
     * on later calls, collects run results, choosing its branch by state.
     */
    public void checkCompileResult(){
        File file = new File(homeDir+ File.separator+"p_debug.txt");
        // p_debug.txt holds the compiler's combined output, so a missing file means the compile
        // command never wrote it and an empty file means success.
        if(file.exists() == false){
            dismissStatus();
            String info="编译发生错误，请检查代码.";
            showErrorDialog(info);
        } else {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] b = new byte[fis.available()];
                fis.read(b);
                String strInfo=new String(b);

                Log.d("checkCompileResult",strInfo+"");
                fis.close();
                if(strInfo.equals("")) { //编译成功
                    if(uiModule==1){
                        // First check after a compile: start the run for paramIndex.
                        if(state==RunState.complic) {
                            runCurrentParam();
                        } else if(state==RunState.run){
                            // A later check while running: stop the timer and grade p_result.txt
                            // before advancing.
                            state=RunState.returnResult;
                            if(timeoutTimer!=null) {
                                timeoutTimer.cancel();
                                timeoutTimer=null;
                            }
                            checkRunResult();
                            // A list of one entry stops after its first result, so the done
                            // message and the save in continueRun are reached only with two or
                            // more parameters.
                            if (paramList.size() <= 1) return;
                            paramIndex++;
                            continueRun();
                        }else if(state==RunState.timeOutState){
                            // After a timeout the row already shows the timeout text, so only the
                            // index advances.
                            state=RunState.returnResult;
                            if (paramList.size() <= 1) return;
                            paramIndex++;
                            continueRun();
                        }
                    } else{
                        // In terminal mode there is no grading; the built program is handed to a
                        // terminal activity.
                        dismissStatus();                     //进入终端模式运行代码
                        File fileExec= new File(homeDir+ File.separator+"p_debug.out");
                        if(fileExec.exists()==false){
                            Log.w("complic error","p_debug.out file not find....");
                            return;
                        }
                        Log.d("complic","enter block ui");
                        state=RunState.run;
                        FlutterNativePlugin.openTermActivity("./p_debug.out");
                    }

                }else{
                    dismissStatus();
                    Log.w("complic error",strInfo+"");
                    showErrorDialog(strInfo);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void appendResult(final String text){
        // Safe to call from any thread, since it posts to the UI thread. The first call builds and
        // shows the dialog, later calls re-show it, and each call appends one row.
        CodeEditorActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(resultDialog==null) {
                    resultDialog = new CodeResultDialog.ResultDialogBuilder(CodeEditorActivity.instance);
                    CodeResultDialog dialog = resultDialog.createDialog();
                    dialog.show();
                } else{
                    resultDialog.showDialog();
                }
                resultDialog.addResult(text);
            }
        });
    }

    public void clearTempFiles(){
        //删除编译输出、可执行文件、参数文件和运行结果文件
        deleteHomeFile("p_debug.txt");
        deleteHomeFile("p_debug.out");
        deleteHomeFile("p_param.txt");
        deleteHomeFile("p_result.txt");
    }

    public void showStatus(String info){
        if(messenger==null) {
            messenger = new TipsMessenger(this);
        }
        messenger.showLoading(info);
    }

    public void startCompileCheck(){
        // Each step of the compile and run cycle needs one such call, made after a DelayedTask
        // delay of 60.
        TimerTask  task= new TimerTask(){
            @Override
            public void run() {
                // Null once the editor has closed; the check is then dropped.
                CodeEditorActivity activity = CodeEditorActivity.instance;
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkCompileResult();
                    }
                });
            }
        };
        DelayedTask compileCkTimer= new DelayedTask(60,task);
        compileCkTimer.start();
    }

    public void compileC(){

        try {
            // Empty code returns before compiling. A failed write is only logged, and the compile
            // command still runs on whatever t_c.c holds.
            String code=codeView.getCodeText().getText().toString();
            if(code.isEmpty()){
                return;
            }
            FlutterNativePlugin.writeHomeFile(code,"t_c.c");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //编译C代码
        FlutterNativePlugin.runCompileCmd("gcc -pie -fPIE  -o p_debug.out t_c.c &>p_debug.txt");
    }

    /**
     * Same steps as compileC, with t_cpp.cpp and g++.
     */
    public void compileCpp(){

        try {
            String code=codeView.getCodeText().getText().toString();
            if(code.isEmpty()){
                return;
            }
            FlutterNativePlugin.writeHomeFile(code,"t_cpp.cpp");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //编译C++代码
        FlutterNativePlugin.runCompileCmd("g++ -pie -fPIE -o p_debug.out t_cpp.cpp &>p_debug.txt");
    }

    //绑定返回按钮
    public void bindReturnButton(){
        ImageView returnView = findViewById(R.id.return_img);

        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void finish(){
        // On exit a named document is saved with its saveFileTime; unnamed text is not saved here.
        if(codeView!=null){
            final String code=codeView.getCodeText().getText().toString();
            if( !saveFileName.isEmpty() &&
                    originalCode!=code){
                FlutterCodeEditorPlugin.saveCodeText(saveFileName,code,saveFileTime);
            }
        }
        // Cleared so a pending compile check no longer reaches this activity through instance.
        instance=null;
        super.finish();
    }

    public void bindRunButton(){
        Button runButton = findViewById(R.id.run_code_btn);

        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("btn:","run code....");
                if(codeView==null) return;
                final String code=codeView.getCodeText().getText().toString();
                if(code.isEmpty()){
                    messenger.showWarning("请输入代码！");
                    return;
                }
                // A new run restarts the state machine at the first parameter.
                state=RunState.complic;
                paramIndex=0;

                // The loading status stays up until checkCompileResult, checkRunResult or the
                // timeout dismisses it.
                showStatus("编译中，请稍后......");
                clearTempFiles();     //删除所有临时文件
                if( compileModel==1 ) {
                    compileC();
                } else {
                    compileCpp();
                }
            }
        });
    }

    public void bindSaveButton(){
        Button saveButton = findViewById(R.id.run_save_btn);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("btn:","save code....");
                saveCode();
            }
        });
    }

    public TipsMessenger  getMessenger(){
        return  messenger;
    }
    public void dismissStatus(){
        if(messenger!=null){
            messenger.dismissLoading();
        }
    }

    @Override
    public void onBackPressed(){
        // Goes through finish, so the back key also saves a named document.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // homeDir is the app-private HOME directory, in which every temp file name of this class
        // is resolved.
        homeDir=getDir("HOME",MODE_PRIVATE).getPath();
        // The compile check reaches the UI thread through this static reference.
        instance=this;
        paramIndex=0;
        state=RunState.initState;
        try {
            // A failing initGcc is only logged, and the editor still opens.
            FlutterNativePlugin.initGcc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(messenger==null){
            messenger=new TipsMessenger(this);
        }
        Intent intent = getIntent();
        // Both modes default to 0 when the extras are absent, which means terminal mode and a C++
        // compile.
        uiModule=intent.getIntExtra("uiModule",0);
        compileModel=intent.getIntExtra("compileModel",0);
        originalCode=intent.getStringExtra("strCode");
        saveFileName=intent.getStringExtra("saveFileName");
        paramList=intent.getStringArrayListExtra("codeParamList");
        resultList=intent.getStringArrayListExtra("codeResult");
        saveFileTime=intent.getStringExtra("saveFileTime");
        setContentView(R.layout.edit_code_main);
        // The CodeView is placed in the codeEditor frame before the keyboard and the highlighter
        // bind to its text.
        codeView = new CodeView(this);
        FrameLayout frameLayout = findViewById(R.id.codeEditor);
        frameLayout.addView(codeView);
        //绑定符号输入栏
        SymbolKeyboard symbolKeyboard = new SymbolKeyboard(this,codeView);
        symbolKeyboard.bindGrid();

        highlighter=new SyntaxHighlighter(codeView.getCodeText());
        highlighter.setText(originalCode);

        bindRunButton();
        bindSaveButton();
        bindReturnButton();
    }



    @Override
    protected void onDestroy() {
        Log.d("complic","close editor ui");
        super.onDestroy();
        // Cleared here as well, covering destruction that does not pass through finish.
        instance=null;
    }
}
