/*
 * Maps the tapDB-prefixed calls forwarded by SDKMgr onto static TapDB calls, reading each argument
 * from the JSON payload by field name. No branch replies to JS. Missing fields take the JSON
 * defaults: empty text, or zero for level and amount.
 */
package org.egret.sdk;

import android.app.Activity;
import android.util.Log;

import com.tds.tapdb.sdk.TapDB;

import org.json.JSONObject;

public class TapDBSdk {

    private static String TAG = "TapDBSDK";

    private static TapDBSdk _instance = null;

    /**
     * Overwritten with the passed activity on every handleSdk call, but only the initSdk branch
     * reads it.
     */
    private static Activity sActivity;

    public static TapDBSdk getInstance() {
        if (_instance == null) {
            _instance = new TapDBSdk();
        }
        return _instance;
    }

    public void handleSdk(Activity activity, String funcName, JSONObject data) {

        sActivity = activity;

        if (funcName.equals("tapDB:initSdk")) {
            String appId = data.optString("appId");
            String channel = data.optString("channel");
            String appVersion = data.optString("appVersion");
            TapDB.init(sActivity,appId, channel, appVersion);
        } else if (funcName.equals("tapDB:setUser")) {
            String userId = data.optString("userId");
            TapDB.setUser(userId);
        } else if (funcName.equals("tapDB:clearUser")) {
            TapDB.clearUser();
        } else if (funcName.equals("tapDB:setName")) {
            String name = data.optString("name");
            TapDB.setName(name);
        } else if (funcName.equals("tapDB:setLevel")) {
            // optInt also converts numeric strings, e.g. "5" becomes 5; a missing or non-numeric
            // value becomes 0.
            int level = data.optInt("level");
            TapDB.setLevel(level);
        } else if (funcName.equals("tapDB:setServer")) {
            String server = data.optString("server");
            TapDB.setServer(server);
        } else if (funcName.equals("tapDB:charge")) {
            String orderId = data.optString("orderId");
            String product = data.optString("product");
            // Read as a long, so a fractional value such as 9.9 is cut to 9 before it reaches
            // onCharge.
            long amount = data.optLong("amount");
            String currencyType = data.optString("currencyType");
            String payment = data.optString("payment");
            TapDB.onCharge(orderId, product, amount, currencyType, payment);

            Log.i(TAG, "orderId:" + orderId + ", product:" + product + ", currencyType:" + currencyType + ", payment:" + payment + ", amount:" + amount + "");
        } else {
            // Also catches tapDB names that have no matching branch; they are ignored apart from
            // this log line.
            Log.i(TAG, "handleSdk:unknow event");
        }
    }

}
