// Stand-in for the terminal library's Exec: a process on a pseudo-terminal, through the natives
// in Exec.c that the build compiles with the machine's gcc.
package jackpal.androidterm;

import java.io.FileDescriptor;

public class Exec {
  static {
    System.loadLibrary("termexec");
  }

  /** Starts cmd with args and env as a session leader on a new pty; returns the pty master. */
  public static native FileDescriptor createSubprocess(String cmd, String[] args, String[] env, int[] processId);

  /** Waits for the process and returns its exit status. */
  public static native int waitFor(int processId);

  /** Sends SIGHUP to the process group that processId leads. */
  public static native void hangupProcessGroup(int processId);

  public static native void close(FileDescriptor fd);

  public static native void setPtyWindowSize(FileDescriptor fd, int row, int col, int xpixel, int ypixel);

  public static native void setPtyUTF8Mode(FileDescriptor fd, boolean utf8Mode);
}
