/*
 * Handles the sesdk-prefixed calls that SDKMgr forwards from JS. The package-name and version
 * queries reply through SDKMgr.callToJS with the same funcName and a success flag of true. openurl
 * hands the url to the system and sends no reply. Unknown names are only logged.
 */
package org.egret.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class SESDK {

    private static String TAG = "SESDK";

    private static SESDK sdk = null;


    public static SESDK getInstance() {
        if (sdk == null) {
            sdk = new SESDK();
        }
        return sdk;
    }

    public void handleSdk(final Activity sActivity, String funcName, JSONObject data) {
        if (funcName.equals("sesdk:getPackageName")) {
            final String packageName = sActivity.getApplication().getPackageName();

            // The double-brace initializer creates an anonymous HashMap subclass, and callToJS
            // clears it after sending.
            HashMap<String, String> param = new HashMap<String, String>() {
                {
                    put("packageName", packageName);
                }
            };

            SDKMgr.getInstance().callToJS(true, funcName, param);
        } else if (funcName.equals("sesdk:getVersion")) {
            PackageInfo packageInfo;
            PackageManager packageManager = sActivity.getPackageManager();

            try {
                // Flags 0 request only basic package data. If the package is not found, the error
                // is printed and JS gets no reply.
                packageInfo = packageManager.getPackageInfo(sActivity.getPackageName(), 0);

                HashMap<String, String> param = new HashMap<String, String>() {
                    {
                        put("versionName", packageInfo.versionName);
                    }
                };

                SDKMgr.getInstance().callToJS(true, funcName, param);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } else if (funcName.equals("sesdk:openurl")) {
            // A missing url is read as empty. If no activity can handle the intent, the exception
            // is printed and nothing is reported to JS.
            String url = data.optString("url");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                sActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "handleSdk:unknow event");
        }
    }

}
