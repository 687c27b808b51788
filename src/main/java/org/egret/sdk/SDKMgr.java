/*
 * Connects the game's JavaScript side to native Android code through one shared EgretNativeAndroid
 * player. init stores the activity and sets up the version and update managers, then builds the
 * player. reStartEgret can be called again later to tear the player down and rebuild it. JS
 * messages on the callToNative channel are parsed as JSON and routed by the prefix of funcName to
 * SESDK, TapDBSdk or UpdateMgr. Those handlers reply through callToJS on the onNative channel, and
 * the lifecycle methods forward pause, resume and back-key events to the same player.
 */
package org.egret.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.hotupdate.UpdateMgr;
import org.egret.hotupdate.VersionMgr;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKMgr {

    /**
     * Created lazily by getInstance and shared by every caller, including SESDK when it replies;
     * creation is not synchronized.
     */
    private static SDKMgr instance;

    private static String TAG = "SDKMgr";

    public static SDKMgr getInstance() {
        if (instance == null) {
            instance = new SDKMgr();
        }
        return instance;
    }

    /**
     * Must run before any other method, because it sets the activity that every later call uses
     * and that the lifecycle methods check. The update managers are set up first because
     * reStartEgret asks UpdateMgr for the sandbox path.
     */
    public void init(Activity activity) {
        sActivity = activity;
        //热更新
        VersionMgr.getInstance().init(sActivity);
        UpdateMgr.getInstance().init(sActivity);

        reStartEgret();
    }

    /**
     * 创建并初始化EgretNativeAndroid，以资源更新目录作为预加载路径。
     */
    public void reStartEgret() {
        // Exiting the previous player first lets this method rebuild the game from scratch. On the
        // first call there is nothing to exit.
        if (nativeAndroid != null) {
            nativeAndroid.exitGame();
        }
        nativeAndroid = new EgretNativeAndroid(sActivity);

        // If the check fails, the method returns before setContentView, so the new player is
        // neither configured nor shown.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(sActivity, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        String sandboxPath = UpdateMgr.getInstance().getSandboxPath();

        File sandboxDir = new File(sandboxPath);
        // mkdirs also creates missing parent folders. If creation fails, the path is still used.
        if (!sandboxDir.exists()) {
            if (sandboxDir.mkdirs())
                Log.d(TAG, "创建成功");
        }

        String absolutePath = sandboxDir.getAbsolutePath();
        Log.d(TAG, "资源更新目录：" + absolutePath);

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        //刘海屏 - 全屏显示
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;

        // The preload path is the absolute path of UpdateMgr's sandbox directory, resolved above.
        nativeAndroid.config.preloadPath = absolutePath;

        // Both registration steps run before initialize and before the root view is shown.
        setExternalInterfaces();
        //注册JS调用Native的方法
        regCallFromJS();

        if (!nativeAndroid.initialize("http://tool.egret-labs.org/Weiduan/game/index.html")) {
            Toast.makeText(sActivity, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only when initialize succeeds; the player's root layout then replaces the
        // activity's content.
        sActivity.setContentView(nativeAndroid.getRootFrameLayout());
    }


    /**
     * 注册供JS调用的Native接口
     */
    public void setExternalInterfaces() {

        //接收内置播放器返回的各方面信息
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Echoes the message back to JS on sendToJS with a prefix, e.g. "hi" comes back as
                // "Get message: hi".
                Log.d(TAG, "Get message: " + message);
                nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
            }
        });

        //状态变化
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        //错误
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        //JS错误
        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);

            }
        });


        //全面屏（异形屏）适配全面屏显示屏信息
        nativeAndroid.setExternalInterface("liuhai", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                // Always replies with the fixed value "0", whatever the incoming message is.
                nativeAndroid.callExternalInterface("setLiuHai", "0");
            }

        });
    }

    /**
     * 向js注册，并实现接收js的数据
     */
    public void regCallFromJS() {
        /** 向js注册 */
        nativeAndroid.setExternalInterface("callToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String param) {
                Log.d(TAG, "接收JS数据：" + param);
                JSONObject jsonObject = null;
                try {
                    // A null or empty payload becomes an empty object, so handleSdk still runs but
                    // finds no funcName. Invalid JSON is caught below, and nothing is dispatched.
                    if (param != null && !param.isEmpty()) {
                        jsonObject = new JSONObject(param);
                    } else {
                        jsonObject = new JSONObject();
                    }
                    handleSdk(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaced on every reStartEgret. All callbacks and lifecycle methods read this field, so they
     * always act on the latest player.
     */
    private EgretNativeAndroid nativeAndroid;

    private Activity sActivity = null;

    /**
     * 接收到js的数据之后，分别对应处理sdk相关函数
     */
    private void handleSdk(JSONObject data) {
        // A missing funcName is read as empty, and splitting it yields one element, so it only
        // reaches the logging branch.
        String funcName = data.optString("funcName");
        String[] classAndMethod = funcName.split(":");
        // Only names with exactly one colon are dispatched, e.g. "tapDB:setUser" splits into tapDB
        // and setUser and goes to TapDBSdk. The full funcName is passed on, so handlers compare
        // against the prefixed name. Unknown prefixes are dropped.
        if (classAndMethod.length == 2) {
            String funcClassName = classAndMethod[0];
            Log.d(TAG, "方法: " + funcName);

            if (funcClassName.equals("sesdk")) {
                SESDK.getInstance().handleSdk(sActivity, funcName, data);
            } else if (funcClassName.equals("tapDB")) {
                TapDBSdk.getInstance().handleSdk(sActivity, funcName, data);
            } else if (funcClassName.equals("UpdateMgr")) {
                UpdateMgr.getInstance().handleSdk(sActivity, funcName, data);
            }
        } else if (classAndMethod.length == 1) {
            String funcClassName = classAndMethod[0];
            Log.d(TAG, "方法: " + funcClassName);
        }

    }

    /**
     * 通过onNative回调JS
     *
     * @param opt     true:成功   false:失败
     */
    public void callToJS(boolean opt, String type, HashMap<String, String> message) {
        try {
            JSONObject tmp = new JSONObject();

            tmp.put("opt", opt);
            tmp.put("funcName", type == null ? "" : type);
            /** 参数 */
            if (message != null) {
                for (String key : message.keySet()) {
                    tmp.put(key, message.get(key));
                }
            }

            String str_message = tmp.toString();
            /** 回调给H5 */
            nativeAndroid.callExternalInterface("onNative", str_message);
            if (message != null) {
                message.clear();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until init has set the activity; after that it pauses the current player.
     */
    public void onPause() {
        if (null == sActivity) {
            return;
        }
        nativeAndroid.pause();
    }

    public void onResume() {
        if (null == sActivity) {
            return;
        }
        nativeAndroid.resume();
    }


    public void onKeyDown(int keyCode, KeyEvent event) {
        if (null == sActivity) {
            return;
        }
        // Only the back key is handled, and it exits the game in the player; this method does not
        // finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            nativeAndroid.exitGame();
        }
    }


    public void onDestroy() {
        if (null == sActivity) {
            return;
        }
    }
}
