/*
 * Checks each method of the native channels directly, without the editor screen. Every test starts
 * a fresh MainActivity through DartSide, sends calls, then checks files in HOME, started intents
 * and the calls the app sends back. stop closes the FlutterNativePlugin session so a command still
 * running cannot reach the next test. ADD, shared with CodeEditorTest, reads two integers and
 * prints their sum.
 */
package com.valvoro.cspcode;

import static com.valvoro.cspcode.DartSide.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvoro.cspcode.codeEditor.CodeEditorActivity;
import com.valvoro.cspcode.plugin.FlutterCodeEditorPlugin;
import com.valvoro.cspcode.plugin.FlutterNativePlugin;

import jackpal.androidterm.Term;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeChannelTest {
  static final String ADD =
      "#include <stdio.h>\nint main(){int a,b;scanf(\"%d %d\",&a,&b);printf(\"%d\\n\",a+b);return 0;}\n";

  private DartSide dart;
  /**
   * The app's HOME directory, where the file and compile methods resolve relative names.
   */
  private File home;

  @Before
  public void start() {
    dart = new DartSide();
    home = dart.activity.getDir("HOME", 0);
  }

  @After
  public void stop() {
    FlutterNativePlugin.closeSession();
  }

  private String read(String name) throws Exception {
    return Files.readString(new File(home, name).toPath());
  }

  @Test
  public void unZipGccFileExtractsOnlyOnFirstUse() {
    dart.call("unZipGccFile", null);
    dart.await("gccUnzipFinish");
    File gcc = new File(dart.activity.getDir("gcc", 0), "gcc/bin/gcc");
    assertTrue(gcc.canExecute());
    // The isUnzipGcc flag records that the extraction ran.
    assertTrue(dart.activity.getSharedPreferences("termSaveData", 0).getBoolean("isUnzipGcc", false));

    // With the binary deleted but the flag set, asking again extracts nothing and gcc stays
    // missing, yet gccUnzipFinish is still sent, as the second await shows.
    gcc.delete();
    dart.call("unZipGccFile", null);
    dart.await("gccUnzipFinish", 2);
    assertFalse(gcc.exists());
  }

  @Test
  public void setFileRWEAbleWritesAndSetFilePrimeCreatesInHomeOrAnswerAnError() throws Exception {
    // setFileRWEAble takes a list of the content, then the name, and answers true once the file is
    // written.
    assertEquals(true, dart.call("setFileRWEAble", list("int x;", "a.c")).get().value);
    assertEquals("int x;", read("a.c"));
    assertEquals(true, dart.call("setFilePrime", "b.sh").get().value);
    assertTrue(new File(home, "b.sh").canExecute());
    // A name under a missing directory is answered with an error, not a thrown exception, and the
    // directory is not created.
    assertNotNull(dart.call("setFileRWEAble", list("int x;", "no/dir/a.c")).get().error);
    assertNotNull(dart.call("setFilePrime", "no/dir/b.sh").get().error);
  }

  @Test
  public void compileBuildsAndRunCmdRunsTheProgramOnItsInput() throws Exception {
    dart.call("setFileRWEAble", list(ADD, "t_c.c")).get();
    dart.call("setFileRWEAble", list("2 3", "p_param.txt")).get();
    // compile answers true at once, and onCompileFinish marks the end of the build; the &>
    // redirection sends compiler messages to p_debug.txt, so an empty file means a clean build.
    assertEquals(true, dart.call("compile", "gcc -pie -fPIE -o p_debug.out t_c.c &>p_debug.txt").get().value);
    dart.await("onCompileFinish");
    assertEquals("", read("p_debug.txt"));

    // runCmd ends with a second onCompileFinish; with 2 and 3 as input, the program prints 5.
    dart.call("runCmd", "./p_debug.out <p_param.txt >p_result.txt").get();
    dart.await("onCompileFinish", 2);
    assertEquals("5\n", read("p_result.txt"));
  }

  @Test
  public void compileExitEndsTheRunningCommandWithOneEvent() {
    // Left alone, the command would write late.txt after one second.
    dart.call("runCmd", "sleep 1; echo late >late.txt").get();
    DartSide.idle(200);
    // Stopped after 200 ms; the 1500 ms idle below outlasts the sleep, so late.txt must never
    // appear.
    assertEquals(true, dart.call("compileExit", null).get().value);
    dart.await("onCompileFinish");
    DartSide.idle(1500);
    assertFalse(new File(home, "late.txt").exists());
    // The stop sends onCompileFinish exactly once, with none following when the shell ends.
    assertEquals(1, dart.count("onCompileFinish"));
    assertEquals(false, dart.call("isExit", null).get().value);
  }

  @Test
  public void runCmdByUIShowsTheOutputInTermAndReportsTheReturnOnce() {
    // The shell evaluates $((6*7)) to 42, which Term must show on its own line.
    dart.call("runCmdByUI", "echo $((6*7))").get();
    Intent intent = shadowOf(dart.activity).getNextStartedActivity();
    assertEquals(Term.class.getName(), intent.getComponent().getClassName());
    ActivityController<Term> term = Robolectric.buildActivity(Term.class, intent).setup();
    // Term's output is expected in the TextView inside a ScrollView, the first child of its
    // LinearLayout.
    ViewGroup content = term.get().findViewById(android.R.id.content);
    LinearLayout layout = (LinearLayout) content.getChildAt(0);
    TextView output = (TextView) ((ScrollView) layout.getChildAt(0)).getChildAt(0);
    DartSide.waitUntil(() -> output.getText().toString().contains("\n42"), 10000);

    // Closing Term and resuming MainActivity sends onWindowReturnEvent; the second pause and
    // resume below must not send it again.
    term.pause().stop().destroy();
    dart.controller.pause().resume();
    dart.await("onWindowReturnEvent");
    dart.controller.pause().resume();
    DartSide.idle(100);
    assertEquals(1, dart.count("onWindowReturnEvent"));
    assertEquals(888, dart.await("onWindowReturnEvent").arguments);
  }

  @Test
  public void jumpNativeUIOpensTheEditorWithItsArguments() {
    Map<String, Object> args = new HashMap<>();
    args.put("uiModel", 1);
    args.put("codeText", "int main(){}");
    args.put("saveFileName", "a.c");
    args.put("saveFileTime", "t1");
    args.put("compileModel", 2);
    args.put("codeParamList", list("1 2"));
    args.put("codeResult", list("3"));
    dart.call("jumpNativeUI", args);
    DartSide.idle(50);
    Intent intent = shadowOf(dart.activity).getNextStartedActivity();
    assertEquals(CodeEditorActivity.class.getName(), intent.getComponent().getClassName());
    // The extra keys differ from the call's: uiModel arrives as uiModule and codeText as strCode.
    assertEquals(1, intent.getIntExtra("uiModule", 0));
    assertEquals(2, intent.getIntExtra("compileModel", 0));
    assertEquals("int main(){}", intent.getStringExtra("strCode"));
    assertEquals("a.c", intent.getStringExtra("saveFileName"));
    assertEquals("t1", intent.getStringExtra("saveFileTime"));
    assertEquals(list("1 2"), intent.getStringArrayListExtra("codeParamList"));
    assertEquals(list("3"), intent.getStringArrayListExtra("codeResult"));
  }

  @Test
  public void otherMethodsAreNotImplementedOnBothNativeChannels() {
    // Both the native channel and FlutterCodeEditorPlugin's channel answer unknown methods with
    // notImplemented, not an error.
    assertTrue(dart.call("noSuchMethod", null).get().notImplemented);
    assertTrue(dart.call(FlutterCodeEditorPlugin.channelName, "noSuchMethod", null).get().notImplemented);
  }
}
