/*
 * Stores the app version code and the update resource version in private SharedPreferences, where
 * -1 means not yet stored. setVersionForFirst, called from script, seeds the resource version on
 * first launch. When the installed version code differs from the stored one, it wipes the update
 * directory and resets both values.
 */
package org.egret.hotupdate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class VersionMgr {
    public static final String RES_VERSION = "res_version";
    public static final String APP_VERSION = "app_version";
    public static final String FILE_NAME_OF_VERSION = "egret_game_version";
    private static String TAG = "VersionMgr";
    private static VersionMgr instance;
    private Activity sActivity = null;
    private SharedPreferences preferences = null;

    public static VersionMgr getInstance() {
        if (instance == null)
            instance = new VersionMgr();
        return instance;
    }

    /**
     * Must be called before any get or set. Until preferences exist, reads return -1 and writes
     * are dropped without notice.
     */
    public void init(Activity context) {
        sActivity = context;
        if (preferences == null)
            preferences = sActivity.getSharedPreferences(FILE_NAME_OF_VERSION, Context.MODE_PRIVATE);
    }

    private void setVersion(String key, int value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            // commit writes synchronously, so the value is persisted before this returns.
            editor.commit();
        }
    }

    private int getVersion(String key) {
        if (preferences != null) {
            return preferences.getInt(key, -1);
        }
        return -1;
    }

    public int getAppVersion() {
        return getVersion(APP_VERSION);
    }

    public void setAppVersion(int value) {
        Log.d(TAG, "设置app版本：" + value);
        setVersion(APP_VERSION, value);
    }

    public int getResVersion() {
        return getVersion(RES_VERSION);
    }

    public void setResVersion(int value) {
        Log.d(TAG, "设置res版本：" + value);
        setVersion(RES_VERSION, value);
    }

    /**
     * Example: stored app 3 and res 12, installed versionCode 4, default 10. The update directory
     * is removed, app becomes 4 and res becomes 10. If the installed code is still 3, res stays
     * 12.
     */
    public void setVersionForFirst(int defaultResVersion) {
        //设置资源版本号，默认设置一次，以后使用本地存储
        int resVersion = getResVersion();
        if (resVersion == -1) {
            setResVersion(defaultResVersion);
        }

        //设置app版本号
        {
            int appVersionCode = getAppVersionCode();
            int version = getAppVersion();
            if (version == -1) {
                setAppVersion(appVersionCode);
            } else if (version != appVersionCode) {
                //如果安装了新版本，则删除原来的资源，回到最初始的状态
                Log.d(TAG, "覆盖安装, 清理目录");
                // Depends on UpdateMgr.init having set the sandbox path, which names the directory
                // deleted here.
                UpdateMgr.getInstance().removeUpdateAssetsDir();
                setAppVersion(appVersionCode);
                setResVersion(defaultResVersion);
            }
        }
    }

    /**
     * Falls back to 1 when init has not run or the package lookup fails.
     */
    public int getAppVersionCode() {
        int versionCode = 1;
        if (sActivity != null) {
            PackageManager pm = sActivity.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(sActivity.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "app版本code获取失败");
            }
        }
        return versionCode;
    }
}
