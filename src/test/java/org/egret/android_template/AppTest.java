/*
 * Base for the Robolectric tests. Before each test it clears the VersionMgr singleton and starts a
 * fresh MainActivity, leaving activity and the engine it built ready to use. Tests then play the
 * game's calls through callToNative and get back only the JSON replies that call produced. They
 * can also read what the app logged under a tag through logged.
 */
package org.egret.android_template;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.hotupdate.VersionMgr;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the app starts, and plays the game's side of the engine's calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // VersionMgr keeps the preferences of the first app it saw; each test has a new app
        Field instance = VersionMgr.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the private static field named instance by reflection. If that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails here, before the
        // activity starts.
        instance.set(null, null);
        // setup runs the activity through create, start, postCreate, resume and visible, so the
        // engine is made and shown before any test code runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * This is the engine the stub recorded last. It is the one MainActivity made in startApp,
     * unless a later call, such as a restart, made another.
     */
    protected static EgretNativeAndroid engine() {
        return EgretNativeAndroid.lastMade();
    }

    /** The game calls callToNative with json; returns the replies on onNative that it brought. */
    protected static List<JSONObject> callToNative(String json) throws Exception {
        // The engine keeps every message it was ever sent, so the count taken first lets the
        // method return only what this call added.
        int before = engine().messagesTo("onNative").size();
        engine().callFromJS("callToNative", json);
        // Runs the tasks queued on the main looper, so that replies the app posts to the main
        // thread are recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> replies = new ArrayList<>();
        List<String> sent = engine().messagesTo("onNative");
        for (String message : sent.subList(before, sent.size())) {
            // Each reply must parse as a JSON object; text that doesn't parse throws JSONException
            // into the test.
            replies.add(new JSONObject(message));
        }
        return replies;
    }

    protected static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
