/*
 * Checks how MainActivity starts and links itself to the engine: the copied runtime jar and
 * sandbox folder, the engine config and the view shown, lifecycle events seen as engine states,
 * and answers to the engine's interfaces. States and errors are read back from the SDKMgr log tag,
 * so these tests depend on the exact log lines the app writes.
 */
package org.egret.android_template;

import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startCopiesRuntimeJarOnceAndShowsTheEngine() throws Exception {
        File jar = new File(activity.getFilesDir(), "runtime-dex.jar");
        assertTrue(jar.isFile());
        // The copied jar must be read-only for owner, group and others; any *_WRITE permission
        // fails the test with its name.
        for (PosixFilePermission permission : Files.getPosixFilePermissions(jar.toPath())) {
            assertFalse(permission.name(), permission.name().endsWith("WRITE"));
        }
        // The sandbox folder must exist after start-up and be the path given to the engine as its
        // preload path.
        File sandbox = new File(activity.getFilesDir(), "update_asstes");
        assertTrue(sandbox.isDirectory());
        assertEquals(sandbox.getAbsolutePath(), engine().config.preloadPath);
        assertTrue(engine().config.immersiveMode && engine().config.useCutout);
        // The engine logs this line from initialize, using the preload path it holds at that
        // moment. Finding it therefore also shows that the path was set before the game was
        // started.
        assertTrue(logged("EgretNativeAndroid").contains("game http://tool.egret-labs.org/Weiduan/game/index.html"
                + ", preload path " + sandbox.getAbsolutePath()));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(engine().getRootFrameLayout(), content.getChildAt(0));

        // A second start must not copy over an existing jar. The jar is made writable and its
        // content replaced with "kept", and it must still read "kept" after another activity
        // starts.
        jar.setWritable(true);
        Files.write(jar.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("kept", new String(Files.readAllBytes(jar.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void lifecycleReachesTheEngine() {
        controller.pause();
        assertEquals("Get @onState: paused", lastState());
        controller.resume();
        assertEquals("Get @onState: running", lastState());
        // Pressing the back key is expected to end the game, which shows up as the state exited.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Get @onState: exited", lastState());
        controller.pause().stop().destroy();
    }

    @Test
    public void engineMessagesAreAnsweredOrLogged() {
        engine().callFromJS("sendToNative", "hi");
        // sendToNative is expected to be answered on sendToJS with the same text after the prefix
        // "Get message: ".
        assertEquals("Get message: hi", last(engine().messagesTo("sendToJS")));
        engine().callFromJS("liuhai", "");
        // liuhai is expected to be answered on setLiuHai with "0" in this run.
        assertEquals("0", last(engine().messagesTo("setLiuHai")));
        engine().callFromJS("@onError", "no net");
        engine().callFromJS("@onJSError", "bad js");
        List<String> log = logged("SDKMgr");
        assertTrue(log.contains("Get @onError: no net"));
        assertTrue(log.contains("Get @onJSError: bad js"));
    }

    private static String lastState() {
        String state = null;
        for (String message : logged("SDKMgr")) {
            if (message.startsWith("Get @onState: ")) {
                state = message;
            }
        }
        return state;
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }
}
