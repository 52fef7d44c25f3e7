// Stand-in for the terminal library's settings, at the terminal's defaults.
package jackpal.androidterm.n;

public class c_2 {
  /** The shell command line. */
  public String m() {
    return "/system/bin/sh -";
  }

  /** Whether the session closes when its process exits. */
  public boolean c() {
    return true;
  }
}
