/*
 * Runs the app once for tracing by hand and checks nothing. It sends the Robolectric log to
 * stdout, starts MainActivity, and replays each call read from the file named by the js property.
 * After each call it drains the main looper and prints every activity the app asked to start.
 * Finally it takes the activity through pause, stop and destroy, so shutdown is logged too.
 */
package org.egret.android_template;

import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=Launcher -Djs=FILE. Each line of FILE,
 * "interface message", is played as the game's JavaScript call; the app's log, with what native
 * sends to JS and the activities it starts, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Runs any AsyncTask the app starts at once, on the thread that executes it. Background
        // work, such as a download, therefore finishes inside the call being played.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String js = System.getProperty("js");
        if (js != null) {
            for (String line : Files.readAllLines(Paths.get(js), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Splits at the first space only, so the message may itself hold spaces. For
                // example, "callToNative {"a": 1}" gives interface callToNative and message {"a":
                // 1}. A line with no space sends an empty message.
                String[] call = line.trim().split(" ", 2);
                System.out.println("> " + line);
                EgretNativeAndroid.lastMade().callFromJS(call[0], call.length > 1 ? call[1] : "");
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity removes each intent it returns, so the loop prints every
                // start since the previous call and stops at null.
                for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                    System.out.println("started " + started);
                }
            }
        }
        controller.pause().stop().destroy();
    }
}
