// Stand-in for the Egret native engine. The engine, its renderer and its JavaScript runtime are not
// rebuilt here: this keeps the config, the named interfaces between Java and the game, and the
// engine's state, shows an empty root layout, and logs what it does. The game's side of the calls is
// played by callFromJS, and what native sends to the game is kept for messagesTo.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeAndroid";
    private static EgretNativeAndroid lastMade;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public final Config config = new Config();

    private final FrameLayout rootFrameLayout;
    private final HashMap<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final List<String[]> sentToJS = new ArrayList<>();

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
        lastMade = this;
    }

    /** The engine that the program made last. */
    public static EgretNativeAndroid lastMade() {
        return lastMade;
    }

    /** The renderer is not rebuilt, so no OpenGL ES is needed. */
    public boolean checkGlEsVersion() {
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to JS " + name + ": " + message);
        sentToJS.add(new String[]{name, message});
    }

    /**
     * The real engine loads and runs the game at url. Here, only url and the preload path are
     * logged, the state goes straight to running, and true is always returned.
     */
    public boolean initialize(String url) {
        Log.i(TAG, "game " + url + ", preload path " + config.preloadPath);
        changeState("running");
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void pause() {
        changeState("paused");
    }

    public void resume() {
        changeState("running");
    }

    public void exitGame() {
        changeState("exited");
    }

    private void changeState(String state) {
        Log.i(TAG, "state " + state);
        callFromJS("@onState", state);
    }

    /** The game's JavaScript calls the Java interface registered under name. */
    public void callFromJS(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface == null) {
            Log.w(TAG, "no interface " + name);
            return;
        }
        nativeInterface.callback(message);
    }

    /** The messages native sent to the game's JavaScript interface name, oldest first. */
    public List<String> messagesTo(String name) {
        List<String> messages = new ArrayList<>();
        for (String[] sent : sentToJS) {
            if (sent[0].equals(name)) {
                messages.add(sent[1]);
            }
        }
        return messages;
    }
}
