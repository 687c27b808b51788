// Stand-in for the TapDB analytics SDK, whose service can't be reached here: it keeps what the game
// tells it and logs it; nothing is sent over the network.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TapDB {

    private static final String TAG = "TapDB";

    public static String appId;
    public static String channel;
    public static String appVersion;
    public static String user;
    public static String name;
    public static int level;
    public static String server;
    /** Each charge as "orderId product amount currencyType payment". */
    public static final List<String> charges = new ArrayList<>();

    public static void init(Context context, String appId, String channel, String appVersion) {
        TapDB.appId = appId;
        TapDB.channel = channel;
        TapDB.appVersion = appVersion;
        Log.i(TAG, "init " + appId + " " + channel + " " + appVersion);
    }

    public static void setUser(String userId) {
        user = userId;
        Log.i(TAG, "user " + userId);
    }

    public static void clearUser() {
        user = null;
        Log.i(TAG, "user cleared");
    }

    public static void setName(String name) {
        TapDB.name = name;
        Log.i(TAG, "name " + name);
    }

    public static void setLevel(int level) {
        TapDB.level = level;
        Log.i(TAG, "level " + level);
    }

    public static void setServer(String server) {
        TapDB.server = server;
        Log.i(TAG, "server " + server);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        String charge = orderId + " " + product + " " + amount + " " + currencyType + " " + payment;
        charges.add(charge);
        Log.i(TAG, "charge " + charge);
    }
}
