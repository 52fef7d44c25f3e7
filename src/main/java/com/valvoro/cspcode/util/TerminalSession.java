/*
 * Runs a shell in a pseudo-terminal and connects it to a terminal emulator session, with the app's
 * gcc tool directories appended to the shell's PATH. The constructor starts the shell through
 * startShell and startSubprocess. initializeEmulator then starts a watcher thread that blocks
 * until the process exits and posts the exit status to exitHandler, which runs onProcessExited on
 * the constructing thread. On exit the session either finishes or prints the exit command, and
 * calls FlutterNativePlugin.closeSession. finish hangs up the process group, closes the pty, and
 * notifies the plugin and the code editor; utf8Updater keeps the pty's UTF-8 mode in line with the
 * emulator's.
 */
package com.valvoro.cspcode.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valvoro.cspcode.MainActivity;
import com.valvoro.cspcode.codeEditor.CodeEditorActivity;
import com.valvoro.cspcode.plugin.FlutterNativePlugin;

import jackpal.androidterm.Exec;
import jackpal.androidterm.compat.FileCompat;
import jackpal.androidterm.emulatorview.TermSession;
import jackpal.androidterm.emulatorview.UpdateCallback;
import jackpal.androidterm.util.TermSettings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TerminalSession extends TermSession {
    private static final int MESSAGE_PROCESS_EXITED = 1;

    private String exitCommand;
    private String initialCommand;

    private FileDescriptor ptyFd;
    private int processId;
    private TermSettings settings;

    private Thread watcherThread;

    /**
     * Guards finish so the hangup, the close and the notifications happen at most once.
     */
    private boolean finished = false;

    /**
     * This handler is bound to the constructing thread, so the watcher thread's exit result is
     * handled here and not on the watcher. Messages are dropped while isRunning() is false.
     */
    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isRunning()) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_PROCESS_EXITED:
                    onProcessExited((Integer) msg.obj);
                    break;
            }
        }
    };

    private UpdateCallback utf8Updater = new UpdateCallback() {
        @Override
        public void onUpdate() {
            // Runs whenever the emulator's UTF-8 mode changes, so the pty follows it.
            Exec.setPtyUTF8Mode(ptyFd, getUTF8Mode());
        }
    };

    public TerminalSession(TermSettings settings, String initialCommand) {
        super();
        // Set before startShell, whose fallback reads the shell command line from it.
        this.settings = settings;
        // This sets processId and ptyFd, which the watcher thread and initializeEmulator both read.
        startShell();
        // This must be set before the initializeEmulator(80, 24) call below, because that call sends
        // it to the shell.
        this.initialCommand = initialCommand;

        // The thread is created here but started only in initializeEmulator, after the pty's UTF-8
        // mode has been set.
        watcherThread = new Thread() {
            @Override
            public void run() {
                Log.i("Term", "waiting for: " + processId);
                int result = Exec.waitFor(processId);
                Log.i("Term", "Subprocess exited: " + result);
                exitHandler.sendMessage(exitHandler.obtainMessage(MESSAGE_PROCESS_EXITED, Integer.valueOf(result)));
            }
        };
        watcherThread.setName("Process watcher");

        // Set arbitrary default size
        initializeEmulator(80, 24);
    }

    /**
     * processId is an out-parameter filled by Exec.createSubprocess. If the shell is missing or
     * not executable, or the list is empty, the command line from settings.getShell() is used
     * instead.
     */
    private void startSubprocess(int[] processId, String shell, String[] env) {
        ArrayList<String> argList = splitArgs(shell);
        String arg0;
        String[] args;
        try {
            arg0 = argList.get(0);
            File file = new File(arg0);
            if (!file.exists()) {
                Log.e("Term", "Shell " + arg0 + " not found!");
                throw new FileNotFoundException(arg0);
            } else if (!FileCompat.canExecute(file)) {
                Log.e("Term", "Shell " + arg0 + " not executable!");
                throw new FileNotFoundException(arg0);
            } else {
                args = argList.toArray(new String[1]);
            }
        } catch (Exception e) {
            // Any failure above lands here, including the FileNotFoundExceptions thrown on purpose
            // and an empty argument list.
            argList = splitArgs(settings.getShell());
            arg0 = argList.get(0);
            args = argList.toArray(new String[1]);
        }
        // The returned descriptor is the one startShell wraps in the terminal input and output
        // streams.
        ptyFd = Exec.createSubprocess(arg0, args, env, processId);
    }

    private void onProcessExited(int result) {
        // Closing the window takes precedence; the exit command is printed only when the session
        // stays open, and closeSession runs in both cases.
        if (settings != null && settings.closeWindowOnProcessExit()) {
            finish();
        } else if (exitCommand != null) {
            try {
                // An exitCommand of Press Enter appears on a new line as [Press Enter].
                String msg = "\r\n[" + exitCommand + "]";
                byte[] msg_utf8 = msg.getBytes("UTF-8");
                appendToEmulator(msg_utf8, 0, msg_utf8.length);
                notifyUpdate();
            } catch (UnsupportedEncodingException e) {
                // Never happens, UTF-8 is a required JVM encoding.
            }
        }
        FlutterNativePlugin.closeSession();
    }

    @Override
    public void finish() {

        if (finished) {
            return;
        }
        // The flag is set before any cleanup, so a repeated call returns at once.
        finished = true;
        Exec.hangupProcessGroup(processId);
        Exec.close(ptyFd);

        super.finish();
        FlutterNativePlugin.sendEvent("onCompileFinish", null);
        // The static instance can be null, so the compile check runs only when an editor instance
        // exists.
        CodeEditorActivity activity = CodeEditorActivity.instance;
        if (activity != null) {
            activity.startCompileCheck();
        }

    }

    @Override
    public void initializeEmulator(int w, int h) {
        super.initializeEmulator(w, h);
        // The mode is set once here, and utf8Updater applies each later change.
        Exec.setPtyUTF8Mode(ptyFd, getUTF8Mode());
        setUTF8ModeUpdateCallback(utf8Updater);

        // A Thread starts only once, so a second call to initializeEmulator throws
        // IllegalThreadStateException.
        watcherThread.start();

        // The command is sent followed by a carriage return, like pressing Enter; an empty command
        // sends nothing.
        sendLine(initialCommand);
    }

    @Override
    public void setTitle(String oldTitle) {
    }

    @Override
    public void updateSize(int column, int row) {
        // Exec takes rows before columns, the reverse order of this method's parameters.
        Exec.setPtyWindowSize(ptyFd, row, column, 0, 0);
        super.updateSize(column, row);
    }

    @Override
    public boolean c(String text) {
        return false;
    }

    public void setExitCommand(String command) {
        exitCommand = command;
    }

    /**
     * Splits a command line on whitespace: quotes group text, and a backslash inside quotes takes
     * the next character literally. State 1 skips whitespace between words, state 0 is inside an
     * unquoted word, and state 2 is inside quotes. The default /system/bin/sh - gives
     * [/system/bin/sh, -], and sh -c "a \"b\"" gives [sh, -c, a "b"]. The final word is added only
     * if it is non-empty, so a trailing "" is dropped.
     */
    private ArrayList<String> splitArgs(String commandLine) {
        int state = 1;
        ArrayList<String> result = new ArrayList<String>();
        int length = commandLine.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = commandLine.charAt(i);
            switch (state) {
                case 1:
                    if (!Character.isWhitespace(c)) {
                        if (c == '"') {
                            state = 2;
                        } else {
                            sb.append(c);
                            state = 0;
                        }
                    }
                    break;
                case 0:
                    if (Character.isWhitespace(c)) {
                        result.add(sb.toString());
                        sb.delete(0, sb.length());
                        state = 1;
                    } else if (c == '"') {
                        state = 2;
                    } else {
                        sb.append(c);
                    }
                    break;
                case 2:
                    if (c == '\\') {
                        if (i + 1 < length) {
                            i++;
                            sb.append(commandLine.charAt(i));
                        }
                    } else if (c == '"') {
                        state = 0;
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        if (sb.length() > 0) {
            result.add(sb.toString());
        }
        return result;
    }

    private void sendLine(String data) {
        if (data.length() > 0) {
            write(data + "\r");
        }
    }

    private void startShell() {
        int[] pidHolder = new int[1];
        String PATH = System.getenv("PATH");
        String path = MainActivity.instance.getDir("gcc", Context.MODE_PRIVATE).getPath();
        // Places the gcc bin, arm-linux-androideabi bin and libexec directories under the app's
        // private gcc directory after the inherited PATH.
        path = "export PATH=" + PATH + ":" + path + "/gcc/bin:" + path + "/gcc/arm-linux-androideabi/bin:" + path + "/gcc/libexec" + "\r";
        // splitArgs turns the trailing dash into a separate second argument.
        String SHELL = "/system/bin/sh -";
        String TERM = "TERM=screen";
        String PATH2 = "PATH=" + path;
        String HOME = "HOME=" + MainActivity.instance.getDir("HOME", Context.MODE_PRIVATE).getPath();
        String[] env = new String[]{TERM, PATH2, HOME};
        startSubprocess(pidHolder, SHELL, env);
        processId = pidHolder[0];

        // Both streams share the single pty descriptor: writes reach the shell's input, and reads
        // return its output.
        FileOutputStream termOut = new FileOutputStream(ptyFd);
        FileInputStream termIn = new FileInputStream(ptyFd);
        setTermOut(termOut);
        setTermIn(termIn);

    }

}
