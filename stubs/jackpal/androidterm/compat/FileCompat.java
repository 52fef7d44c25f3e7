// Stand-in for the terminal library's FileCompat.
package jackpal.androidterm.compat;

import java.io.File;

public class FileCompat {
  /** Whether the file can be executed. */
  public static boolean canExecute(File file) {
    return file.canExecute();
  }
}
