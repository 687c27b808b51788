/*
 * Checks the SDK calls the game sends through callToNative. funcName is expected to pick a handler
 * by the prefix before the colon: sesdk for app details and opening links, and tapDB for analytics
 * that land in the TapDB stub's static fields. Malformed or unknown calls must give no reply and
 * must not stop later calls from being answered.
 */
package org.egret.sdk;

import android.content.Intent;
import android.net.Uri;

import com.tds.tapdb.sdk.TapDB;

import java.util.List;

import org.egret.android_template.AppTest;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SdkCallsTest extends AppTest {

    @Test
    public void badCallsAreOnlyLoggedAndTheNextCallIsAnswered() throws Exception {
        // Each of these must be dropped without a reply: empty text, text that isn't JSON, a
        // funcName with no prefix, an unknown prefix, and an unknown sesdk function. The last line
        // shows the bridge still answers afterwards.
        assertTrue(callToNative("").isEmpty());
        assertTrue(callToNative("not json").isEmpty());
        assertTrue(callToNative("{\"funcName\":\"getPackageName\"}").isEmpty());
        assertTrue(callToNative("{\"funcName\":\"other:getPackageName\"}").isEmpty());
        assertTrue(callToNative("{\"funcName\":\"sesdk:unknown\"}").isEmpty());
        assertEquals(1, callToNative("{\"funcName\":\"sesdk:getPackageName\"}").size());
    }

    @Test
    public void getPackageNameAnswersOnNative() throws Exception {
        List<JSONObject> replies = callToNative("{\"funcName\":\"sesdk:getPackageName\"}");
        // Compares the whole JSON text, so an extra, missing or reordered key fails the test,
        // including opt.
        assertEquals("{\"opt\":true,\"funcName\":\"sesdk:getPackageName\",\"packageName\":\"org.egret.android_template\"}",
                replies.get(0).toString());
    }

    @Test
    public void getVersionAnswersTheManifestVersionName() throws Exception {
        JSONObject reply = callToNative("{\"funcName\":\"sesdk:getVersion\"}").get(0);
        assertEquals("sesdk:getVersion", reply.getString("funcName"));
        // 1.0 is expected as the test app's versionName.
        assertEquals("1.0", reply.getString("versionName"));
    }

    @Test
    public void openurlStartsAView() throws Exception {
        callToNative("{\"funcName\":\"sesdk:openurl\",\"url\":\"https://example.com/news\"}");
        // Expects an ACTION_VIEW intent for the exact URL, read from the activities Robolectric
        // recorded as started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    @Test
    public void tapDBCallsReachTapDB() throws Exception {
        callToNative("{\"funcName\":\"tapDB:initSdk\",\"appId\":\"app1\",\"channel\":\"store\",\"appVersion\":\"1.2\"}");
        callToNative("{\"funcName\":\"tapDB:setName\",\"name\":\"Ann\"}");
        callToNative("{\"funcName\":\"tapDB:setLevel\",\"level\":7}");
        callToNative("{\"funcName\":\"tapDB:setServer\",\"server\":\"s3\"}");
        // 5000000000 is above the int maximum of 2147483647, so this checks the amount reaches
        // onCharge as a long without being cut.
        callToNative("{\"funcName\":\"tapDB:charge\",\"orderId\":\"o9\",\"product\":\"gems\",\"amount\":5000000000,"
                + "\"currencyType\":\"CNY\",\"payment\":\"card\"}");
        callToNative("{\"funcName\":\"tapDB:setUser\",\"userId\":\"u1\"}");
        assertEquals("app1 store 1.2", TapDB.appId + " " + TapDB.channel + " " + TapDB.appVersion);
        assertEquals("Ann", TapDB.name);
        assertEquals(7, TapDB.level);
        assertEquals("s3", TapDB.server);
        // charges is static and never cleared between tests, so only its last entry is checked.
        assertEquals("o9 gems 5000000000 CNY card", TapDB.charges.get(TapDB.charges.size() - 1));
        assertEquals("u1", TapDB.user);
        callToNative("{\"funcName\":\"tapDB:clearUser\"}");
        assertEquals(null, TapDB.user);
    }
}
