// Stand-in for the terminal library's session: streams to and from a process, a reader thread
// that hands the process's output to the main thread, and the transcript of that output.
package jackpal.androidterm.emulatorview;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TermSession {
  private final Handler mainThread = new Handler(Looper.getMainLooper());
  private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
  private FileOutputStream toProcess;
  private FileInputStream fromProcess;
  private UpdateCallback updateCallback;
  private boolean running = false;

  public void setTermOut(FileOutputStream termOut) {
    toProcess = termOut;
  }

  public void setTermIn(FileInputStream termIn) {
    fromProcess = termIn;
  }

  /** Starts the session at a size: a reader thread hands the output on until the process ends. */
  public void initializeEmulator(int columns, int rows) {
    updateSize(columns, rows);
    running = true;
    Thread reader = new Thread("Terminal reader") {
      @Override
      public void run() {
        byte[] buffer = new byte[4096];
        try {
          int count;
          while ((count = fromProcess.read(buffer)) > 0) {
            byte[] data = Arrays.copyOf(buffer, count);
            mainThread.post(() -> appendToEmulator(data, 0, data.length));
          }
        } catch (IOException e) {
          // EIO: the process closed its side of the pty.
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  /** Output of the process: kept in the transcript, then the listener is told. */
  public void appendToEmulator(byte[] data, int offset, int count) {
    // Raw bytes are kept with no terminal emulation, whereas the library parses escape sequences
    // onto a screen buffer.
    transcript.write(data, offset, count);
    notifyUpdate();
  }

  public void notifyUpdate() {
    if (updateCallback != null) {
      updateCallback.onUpdate();
    }
  }

  public void setUpdateCallback(UpdateCallback callback) {
    updateCallback = callback;
  }

  public String getTranscriptText() {
    return new String(transcript.toByteArray(), StandardCharsets.UTF_8);
  }

  /** Resizes the session; the stand-in draws no screen, so it keeps no size. */
  public void updateSize(int columns, int rows) {
  }

  public void write(String data) {
    try {
      // Written and flushed at once on the calling thread, whereas the library's session queues
      // writes for its own writer thread.
      toProcess.write(data.getBytes(StandardCharsets.UTF_8));
      toProcess.flush();
    } catch (IOException e) {
      Log.e("Term", "write to process failed", e);
    }
  }

  /** UTF-8 mode is always on here, so the callback for its changes is never called. */
  public boolean getUTF8Mode() {
    return true;
  }

  public void setUTF8ModeUpdateCallback(UpdateCallback callback) {
  }

  public boolean isRunning() {
    return running;
  }

  /** Finishes the session; later calls do nothing. */
  public void finish() {
    // Only the flag is cleared and the pty streams stay open, whereas the library's finish also
    // closes them.
    running = false;
  }

  public void hangup() {
    finish();
  }

  public void setTitle(String title) {
  }

  public boolean c(String text) {
    return false;
  }
}
