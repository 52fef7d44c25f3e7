// Stand-in for the terminal library's update callback.
package jackpal.androidterm.emulatorview;

public interface UpdateCallback {
  void onUpdate();
}
