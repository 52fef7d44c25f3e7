/*
 * Drives CodeEditorActivity end to end under Robolectric. Each test starts MainActivity through
 * DartSide and opens the editor with a jumpNativeUI call. It then presses the editor's buttons and
 * keys and checks views, dialogs, toasts and the calls sent back to Dart. open must run first in
 * every test, because it waits both for the editor's intent and for the gccUnzipFinish event that
 * marks the toolchain ready. Runs compile and execute real programs, so several waits last up to
 * 20 seconds. stop closes the FlutterNativePlugin session and clears the uncaught-exception
 * handler, so no run or handler outlives its test.
 */
package com.valvoro.cspcode;

import static com.valvoro.cspcode.DartSide.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoro.cspcode.codeEditor.CodeEditorActivity;
import com.valvoro.cspcode.codeEditor.CodeResultDialog;
import com.valvoro.cspcode.plugin.FlutterNativePlugin;

import code.editor.view.CodeView;

import io.flutter.plugin.common.MethodCall;

import jackpal.androidterm.Term;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeEditorTest {
  /**
   * Made fresh for every test, so calls recorded in one test never count in the next.
   */
  private DartSide dart;
  /**
   * Set by open; a second open in the same test replaces it, as
   * leavingSendsTheCodeOnlyForANamedFile does.
   */
  private CodeEditorActivity editor;

  @Before
  public void start() {
    dart = new DartSide();
  }

  @After
  public void stop() {
    FlutterNativePlugin.closeSession();
    // Reset because leavingDuringARunStillStopsTheProgramAtTheTimeout installs a collecting
    // handler, which would otherwise keep catching errors from later tests' threads.
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  /** Opens the editor as Dart does, through jumpNativeUI, and waits for its toolchain. */
  private void open(int uiModel, String code, String name, int compileModel, List<Object> params, List<Object> results) {
    Map<String, Object> args = new HashMap<>();
    args.put("uiModel", uiModel);
    args.put("codeText", code);
    args.put("saveFileName", name);
    // An unnamed file gets an empty time, which the unnamed-save test expects back as fileTime.
    args.put("saveFileTime", name.isEmpty() ? "" : "2026-12-01");
    args.put("compileModel", compileModel);
    args.put("codeParamList", params);
    args.put("codeResult", results);
    dart.call("jumpNativeUI", args);
    // jumpNativeUI only makes MainActivity start the editor, and Robolectric does not launch
    // started activities itself, so the intent is taken from the shadow and the activity is built
    // by hand below.
    DartSide.waitUntil(() -> shadowOf(dart.activity).peekNextStartedActivity() != null, 5000);
    Intent intent = shadowOf(dart.activity).getNextStartedActivity();
    // Counted before the editor is built, so the wait below needs exactly one new event: the first
    // open in a test counts 0 and waits for 1, and a second open in the same test waits for 2.
    int unzipped = dart.count("gccUnzipFinish");
    editor = Robolectric.buildActivity(CodeEditorActivity.class, intent).setup().get();
    dart.await("gccUnzipFinish", unzipped + 1);
  }

  /**
   * The CodeView is expected as the first child of the codeEditor frame; its EditText holds the
   * code.
   */
  private EditText code() {
    return ((CodeView) ((FrameLayout) editor.findViewById(R.id.codeEditor)).getChildAt(0)).getCodeText();
  }

  private void click(int id) {
    editor.findViewById(id).performClick();
  }

  /** The rows of the result dialog, which is shown again for each run. */
  private static List<String> rows() {
    List<String> rows = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // rows stays empty until a CodeResultDialog with at least one row is read, so an empty
      // dialog lets the next one be read, and once rows were found every later dialog is skipped.
      if (dialog instanceof CodeResultDialog && rows.isEmpty()) {
        LinearLayout list = dialog.findViewById(R.id.result_list);
        for (int i = 0; i < list.getChildCount(); i++) {
          // Every child of result_list must be a TextView, or the cast throws.
          rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
      }
    }
    return rows;
  }

  /** Waits until no process runs the built program. */
  private void awaitProgramGone() throws Exception {
    // Compared with each process's canonical command path; a process whose command is unknown
    // counts as not matching through orElse("").
    String program = new File(editor.getDir("HOME", 0), "p_debug.out").getCanonicalPath();
    DartSide.waitUntil(() -> ProcessHandle.allProcesses()
        .noneMatch(p -> p.info().command().orElse("").equals(program)), 5000);
  }

  /** The latest dialog that is not the progress dialog. */
  private static AlertDialog latestAlert() {
    // Up to 20 seconds, as the dialog may appear only after a compile; a ProgressDialog is itself
    // an AlertDialog, so it is excluded here, as is a dialog already dismissed.
    DartSide.waitUntil(() -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }, 20000);
    // Read again after the wait; this is the dialog that met the condition, since the main looper
    // does not run in between.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void opensShowingTheHighlightedCodeKeyboardAndButtons() {
    open(1, "int main(){return 0;}", "a.c", 1, list("1"), list("1"));
    assertEquals("int main(){return 0;}", code().getText().toString());
    // Spans over the first three characters, the keyword int, show that highlighting ran on the
    // text given at open.
    assertTrue(code().getText().getSpans(0, 3, ForegroundColorSpan.class).length > 0);
    // The symbol keyboard is expected to hold 26 keys; the next test uses indices 0, 12, 14 and
    // 25.
    assertEquals(26, ((GridView) editor.findViewById(R.id.gridview)).getAdapter().getCount());
    assertEquals("运行", ((Button) editor.findViewById(R.id.run_code_btn)).getText().toString());
    assertEquals("保存", ((Button) editor.findViewById(R.id.run_save_btn)).getText().toString());
    assertTrue(editor.findViewById(R.id.return_img).hasOnClickListeners());
  }

  @Test
  public void symbolKeysInsertPairsDeleteAndIndentNewLines() {
    open(1, "  a", "", 1, list(), list());
    EditText text = code();
    GridView grid = editor.findViewById(R.id.gridview);
    // Caret at 3, the end of "  a".
    text.setSelection(3);
    // Key 14 inserts a pair of parentheses and leaves the caret between them: "  a" becomes "
    // a()" with the caret at 4.
    grid.performItemClick(null, 14, 0);
    assertEquals("  a()", text.getText().toString());
    assertEquals(4, text.getSelectionStart());
    // Key 12 deletes the character before the caret, the "(" at index 3.
    grid.performItemClick(null, 12, 0);
    assertEquals("  a)", text.getText().toString());
    // Key 0 inserts ";" at the caret, now at 3, ahead of the ")".
    grid.performItemClick(null, 0, 0);
    assertEquals("  a;)", text.getText().toString());
    text.setSelection(text.length());
    // Key 25 inserts a newline followed by the current line's two-space indent.
    grid.performItemClick(null, 25, 0);
    assertEquals("  a;)\n  ", text.getText().toString());
  }

  @Test
  public void judgeModeMarksEachRunAndReportsTheNamedFile() {
    // Two cases for the a+b program: 3 4 prints 7, which matches, while 1 2 prints 3, not the
    // expected 4, so the rows are correct then wrong and the file is reported with isTrue Error.
    open(1, NativeChannelTest.ADD, "sum.c", 1, list("3 4", "1 2"), list("7", "4"));
    click(R.id.run_code_btn);
    // The rows are read only after this event, which the test expects to follow the judging of
    // both cases.
    Map<?, ?> saved = (Map<?, ?>) dart.await("saveTrueOrFalseEvent").arguments;
    assertEquals(list("正确", "错误"), rows());
    assertEquals("执行完成，请查看结果！", ShadowToast.getTextOfLatestToast());
    assertEquals("sum.c", saved.get("fileName"));
    assertEquals("Error", saved.get("isTrue"));

    // Closed with the back key, the next run's rows start again at the top.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof CodeResultDialog) {
        dialog.onBackPressed();
      }
    }
    // Lets the dismissal settle on the main looper before the second run.
    DartSide.idle(100);
    click(R.id.run_code_btn);
    // A count of 2 waits for the second run's event, not the first one already recorded.
    dart.await("saveTrueOrFalseEvent", 2);
    assertEquals(list("正确", "错误"), rows());
  }

  @Test
  public void aProgramThatNeverEndsTimesOutAndIsStopped() throws Exception {
    open(1, "int main(){for(;;);}", "", 1, list("1"), list("1"));
    click(R.id.run_code_btn);
    // Waits for the single row to show the timeout mark.
    DartSide.waitUntil(() -> rows().equals(list("超时")), 20000);
    // The looping p_debug.out must then have been killed, not left running.
    awaitProgramGone();
  }

  @Test
  public void leavingDuringARunStillStopsTheProgramAtTheTimeout() throws Exception {
    List<Throwable> thrown = new ArrayList<>();
    // Collects exceptions from any thread, such as a check that fires after the editor has
    // finished; the test ends by expecting none.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
    // Input 1 ends at once, while input 0 makes the program loop, so only the second case stays
    // running; both expected outputs are empty, so the first finished case is marked correct.
    open(1, "#include <stdio.h>\nint main(){int a;scanf(\"%d\",&a);while(a==0);return 0;}", "", 1, list("1", "0"), list("", ""));
    click(R.id.run_code_btn);
    DartSide.waitUntil(() -> rows().equals(list("正确", "运行中")), 20000);
    // Left with a check pending, as the session starts one when a step ends.
    editor.startCompileCheck();
    // Leaving mid-run must not cancel the timeout: the second row still turns into the timeout
    // mark and the program is still killed.
    editor.onBackPressed();
    DartSide.waitUntil(() -> rows().equals(list("正确", "超时")), 20000);
    awaitProgramGone();
    assertEquals(list(), thrown);
  }

  @Test
  public void aCompileErrorShowsTheCompilersOutput() {
    // compileModel 2 builds the code as C++, so the compiler's message names t_cpp.cpp; the
    // undefined name makes the build fail.
    open(1, "int main(){ return undefined_name; }", "", 2, list("1"), list("1"));
    click(R.id.run_code_btn);
    // The alert's view is an EditText holding the compiler's output.
    String output = ((EditText) shadowOf(latestAlert()).getView()).getText().toString();
    assertTrue(output, output.contains("t_cpp.cpp") && output.contains("undefined_name"));
  }

  @Test
  public void terminalModeBuildsCppAndOpensTermRunningIt() {
    // uiModel 0 is the terminal mode: after a successful build, MainActivity starts Term with the
    // command to run instead of showing a result dialog.
    open(0, "#include <iostream>\nint main(){std::cout<<42;}", "", 2, list(), list());
    click(R.id.run_code_btn);
    DartSide.waitUntil(() -> shadowOf(dart.activity).peekNextStartedActivity() != null, 20000);
    Intent intent = shadowOf(dart.activity).getNextStartedActivity();
    assertEquals(Term.class.getName(), intent.getComponent().getClassName());
    assertEquals("./p_debug.out", intent.getStringExtra("cmdText"));
    // The built program is left executable in HOME for Term to run.
    assertTrue(new File(editor.getDir("HOME", 0), "p_debug.out").canExecute());
  }

  @Test
  public void runningEmptyCodeWarns() {
    // Empty code is refused before any compile.
    open(1, "", "", 1, list(), list());
    click(R.id.run_code_btn);
    assertEquals("请输入代码！", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void savingANamedFileSendsItAndShowsDartsAnswer() {
    open(1, "int x;", "a.c", 1, list(), list());
    // A named file is sent straight to Dart, with the time given at open, without asking for a
    // name.
    click(R.id.run_save_btn);
    Map<?, ?> saved = (Map<?, ?>) dart.await("saveCodeEvent").arguments;
    assertEquals("a.c", saved.get("fileName"));
    assertEquals("int x;", saved.get("codeText"));
    assertEquals("2026-12-01", saved.get("fileTime"));
    DartSide.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

    // Dart now answers with an error, and the editor is expected to show the failure toast
    // instead.
    dart.reply = null;
    click(R.id.run_save_btn);
    DartSide.waitUntil(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
  }

  @Test
  public void savingAnUnnamedFileAsksForANameAndWarnsOnAnEmptyOne() {
    open(1, "int y;", "", 1, list(), list());
    click(R.id.run_save_btn);
    // Confirming with the name field still empty only warns; no saveCodeEvent is sent, as the
    // count of 1 below confirms.
    latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    DartSide.waitUntil(() -> "请输入文件名！".equals(ShadowToast.getTextOfLatestToast()), 5000);

    click(R.id.run_save_btn);
    AlertDialog dialog = latestAlert();
    ((EditText) shadowOf(dialog).getView()).setText("b.c");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    MethodCall call = dart.await("saveCodeEvent");
    assertEquals(1, dart.count("saveCodeEvent"));
    assertEquals("b.c", ((Map<?, ?>) call.arguments).get("fileName"));
    assertEquals("", ((Map<?, ?>) call.arguments).get("fileTime"));
  }

  @Test
  public void leavingSendsTheCodeOnlyForANamedFile() {
    open(1, "int z;", "z.c", 1, list(), list());
    // Edited after open, so the event must carry the current text, not the text given at open.
    code().setText("int z2;");
    click(R.id.return_img);
    assertTrue(editor.isFinishing());
    assertEquals("int z2;", ((Map<?, ?>) dart.await("saveCodeEvent").arguments).get("codeText"));
    // Lets the first editor's finish settle on the main looper before the next open.
    DartSide.idle(100);

    // An unnamed file: leaving with the back key must finish the editor without a save, so the
    // count stays at 1.
    open(1, "int w;", "", 1, list(), list());
    editor.onBackPressed();
    assertTrue(editor.isFinishing());
    DartSide.idle(100);
    assertEquals(1, dart.count("saveCodeEvent"));
  }
}
