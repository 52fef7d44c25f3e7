/*
 * Shows the native build path in order: extract the compiler, write the source and input files
 * into HOME, compile, then run the program with its input redirected, each step waiting for the
 * event that ends it. The two files are then printed: the compiler's messages, empty after a clean
 * build, and the program's output.
 */
package com.valvoro.cspcode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: plays the Dart side against MainActivity under Robolectric and prints
 * each answer and each call that the app makes to Dart. Run it with
 * mvn -q test -Dtest=DartSideExample
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
  @Test
  public void run() throws Exception {
    DartSide dart = new DartSide();
    dart.print = true;
    dart.call("unZipGccFile", null);
    dart.await("gccUnzipFinish");
    String program = "#include <stdio.h>\nint main(){int a,b;scanf(\"%d %d\",&a,&b);printf(\"%d\\n\",a+b);return 0;}\n";
    // get() waits until each file is written, before the compile is sent.
    dart.call("setFileRWEAble", DartSide.list(program, "t_c.c")).get();
    dart.call("setFileRWEAble", DartSide.list("2 3", "p_param.txt")).get();
    dart.call("compile", "gcc -pie -fPIE -o p_debug.out t_c.c &>p_debug.txt").get();
    // compile and runCmd each end with one onCompileFinish, so the run waits for a total of 2.
    dart.await("onCompileFinish", 1);
    dart.call("runCmd", "./p_debug.out <p_param.txt >p_result.txt").get();
    dart.await("onCompileFinish", 2);
    File home = dart.activity.getDir("HOME", 0);
    System.out.println("p_debug.txt: [" + Files.readString(new File(home, "p_debug.txt").toPath()) + "]");
    System.out.println("p_result.txt: " + Files.readString(new File(home, "p_result.txt").toPath()));
  }
}
