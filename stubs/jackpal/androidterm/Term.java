// Stand-in for the terminal library's terminal screen, built in code: a shell on a pty in the
// app's HOME dir runs the intent's command; its output scrolls in a text view, and a line typed
// into the input field goes to the program.
package jackpal.androidterm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jackpal.androidterm.emulatorview.TermSession;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Term extends Activity {
  private TermSession session;
  private int processId;
  private FileDescriptor ptyFd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView output = new TextView(this);
    output.setTypeface(Typeface.MONOSPACE);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(output);
    EditText input = new EditText(this);
    input.setSingleLine(true);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setContentView(layout);

    String home = getDir("HOME", MODE_PRIVATE).getPath();
    int[] pid = new int[1];
    ptyFd = Exec.createSubprocess("/system/bin/sh", new String[] {"/system/bin/sh", "-"},
        new String[] {"TERM=screen", "HOME=" + home, "PATH=" + System.getenv("PATH")}, pid);
    processId = pid[0];
    session = new TermSession();
    session.setTermOut(new FileOutputStream(ptyFd));
    session.setTermIn(new FileInputStream(ptyFd));
    session.setUpdateCallback(() -> {
      // The raw transcript is shown with escape sequences included, whereas the library's Term
      // draws the output through a terminal emulator view.
      output.setText(session.getTranscriptText());
      scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    });
    session.initializeEmulator(80, 24);

    Intent intent = getIntent();
    session.write("cd\r" + intent.getStringExtra("export_path") + intent.getStringExtra("cmdText") + "\r");
    input.setOnEditorActionListener((view, actionId, event) -> {
      session.write(input.getText() + "\r");
      input.setText("");
      return true;
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    session.finish();
    Exec.hangupProcessGroup(processId);
    Exec.close(ptyFd);
  }
}
