/*
 * Starts the app once the way a phone would, then prints the launched activity's visible texts and
 * draws its window to a PNG. It can run as a JUnit test or through main, which reports failures
 * and sets the exit code.
 */
package com.quavevia.maxstone;

import android.app.Activity;

import com.quavevia.maxstone.stubs.MaxstoneDevice;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in Robolectric: launches the manifest's launcher activity the way a phone does,
 * lets the welcome view pass, then prints the visible texts of the screen that the app reaches and
 * writes a PNG of its window to target/start.png. One stand-in Maxstone device advertises nearby.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric reports every broadcast on stderr; the console shows the screen instead.
        PrintStream err = System.err;
        // Stderr stays silenced from setup until the welcome wait is over, and is restored before
        // anything is printed.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        AppHost host = new AppHost();
        // Created after AppHost, whose constructor clears static state, and before launch, so the
        // first scan can find it.
        new MaxstoneDevice(AppHost.MAC, "Maxstone", 1.5).advertise();
        Activity activity = host.launch();
        // The welcome view stays up to 4.5 s while the scan looks for the last device.
        AppHost.idle(5000);
        System.setErr(err);
        // The header names the activity returned by launch. Its texts follow, one per line, in
        // drawing order.
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        AppHost.writePng(activity, "target/start.png");
        System.out.println("== window drawn to target/start.png");
    }

    public static void main(String[] args) {
        // Runs JUnit directly, so the start works without a test task. Failure traces go to
        // stderr, and the exit code is 0 only if every test passed.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
