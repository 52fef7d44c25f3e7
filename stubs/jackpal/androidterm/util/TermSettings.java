// Stand-in for the terminal library's settings, at the terminal's defaults.
package jackpal.androidterm.util;

public class TermSettings {
  /** The shell command line. */
  public String getShell() {
    return "/system/bin/sh -";
  }

  /** Whether the session closes when its process exits. */
  public boolean closeWindowOnProcessExit() {
    return true;
  }
}
