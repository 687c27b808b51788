/*
 * Tests the UpdateMgr calls the game makes through callToNative: storing versions on first run,
 * reporting them, downloading a zip and unpacking it into the sandbox, deleting stale js,
 * restarting the engine and exiting. Before each test, a local HTTP server on a free port serves a
 * one-file zip at /res/2.zip and a 404 for anything else. AsyncTask work runs at once, so a whole
 * download finishes inside one call. Replies are mostly read as a code and fileKey pair.
 */
package org.egret.hotupdate;

import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.android_template.AppTest;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UpdateMgrTest extends AppTest {

    private File sandbox;
    private HttpServer server;
    private byte[] zip;

    @Before
    public void serveUpdate() throws Exception {
        // AppTest's @Before runs before this one, so the activity exists when the sandbox path is
        // read from UpdateMgr.
        sandbox = new File(UpdateMgr.getInstance().getSandboxPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("js/main.js"));
            out.write("var level = 2;".getBytes(StandardCharsets.UTF_8));
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port; update reads the real port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/res/", exchange -> {
            // The handler reads the zip field on each request, so a test that replaces zip changes
            // what is served. Only the exact path /res/2.zip gets the zip, with status 200; any
            // other name under /res/ gets "no zip" with status 404.
            byte[] body = exchange.getRequestURI().getPath().equals("/res/2.zip") ? zip : "no zip".getBytes();
            exchange.sendResponseHeaders(body == zip ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds a startUpdate request with key 2 whose size and md5 the test chooses. The md5 is the
     * MD5 of md5Of, written as 32 lower-case hex digits with leading zeros kept, so passing bytes
     * other than the served ones gives a wrong checksum. The download URL is the local server's
     * /res/ plus name.
     */
    private String update(String name, long size, byte[] md5Of) throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(md5Of)));
        return "{\"funcName\":\"UpdateMgr:startUpdate\",\"key\":\"2\",\"update_url\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/res/\",\"name\":\"" + name + "\",\"size\":" + size + ",\"md5\":\"" + md5 + "\"}";
    }

    private static String last(List<JSONObject> replies) {
        JSONObject reply = replies.get(replies.size() - 1);
        // Joins the last reply's code and fileKey; for example, code 0 with key 2 gives "0 2".
        // optString gives "" for a missing field.
        return reply.optString("code") + " " + reply.optString("fileKey");
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing parent folders first, so a file deep in the sandbox can be written
        // before the sandbox exists.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void setVersionForFirstStoresTheResVersionOnce() throws Exception {
        List<JSONObject> replies = callToNative("{\"funcName\":\"UpdateMgr:setVersionForFirst\",\"resVer\":3}");
        assertEquals("UpdateMgr:setVersionForFirst", replies.get(0).getString("funcName"));
        // A second call with another resVer must leave 3 in place, and the app version must then
        // be 1.
        callToNative("{\"funcName\":\"UpdateMgr:setVersionForFirst\",\"resVer\":5}");
        assertEquals(3, VersionMgr.getInstance().getResVersion());
        assertEquals(1, VersionMgr.getInstance().getAppVersion());
    }

    @Test
    public void anotherInstallClearsTheUpdateOnceAndStartsAgain() throws Exception {
        // App and res versions that differ from what this install stores (app 0, res 9) and a file
        // already in the sandbox are expected to make setVersionForFirst delete the sandbox. It
        // must then store app version 1 and the given res version 3.
        VersionMgr.getInstance().setAppVersion(0);
        VersionMgr.getInstance().setResVersion(9);
        File updated = write(new File(sandbox, "js/main.js"), "old");
        callToNative("{\"funcName\":\"UpdateMgr:setVersionForFirst\",\"resVer\":3}");
        assertFalse(sandbox.exists());
        assertEquals(1, VersionMgr.getInstance().getAppVersion());
        assertEquals(3, VersionMgr.getInstance().getResVersion());

        // A second call with the same versions must keep the files, so the clearing happens once,
        // not on every call.
        write(updated, "new");
        callToNative("{\"funcName\":\"UpdateMgr:setVersionForFirst\",\"resVer\":3}");
        assertTrue(updated.exists());
    }

    @Test
    public void getVersionAnswersAppAndResVersions() throws Exception {
        VersionMgr.getInstance().setResVersion(4);
        JSONObject reply = callToNative("{\"funcName\":\"UpdateMgr:getVersion\"}").get(0);
        assertEquals("1", reply.getString("appVerCode"));
        assertEquals("4", reply.getString("resVerCode"));
    }

    @Test
    public void startUpdateDownloadsAndUnzipsIntoTheSandbox() throws Exception {
        // The first reply is expected with code 5, the one before the last with code 6, and the
        // last as "0 2". Then the unpacked js/main.js must hold the zip's text, the zip itself
        // must be gone, and the res version must be the key, 2.
        List<JSONObject> replies = callToNative(update("2.zip", zip.length, zip));
        assertEquals("5", replies.get(0).getString("code"));
        assertEquals("6", replies.get(replies.size() - 2).getString("code"));
        assertEquals("0 2", last(replies));
        assertEquals("var level = 2;", new String(Files.readAllBytes(new File(sandbox, "js/main.js").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(sandbox, "2.zip").exists());
        assertEquals(2, VersionMgr.getInstance().getResVersion());
    }

    @Test
    public void startUpdateAnswersTheFailingStep() throws Exception {
        // Each call makes one step fail and expects that step's code with key 2. A size one byte
        // too large gives 7. An MD5 of empty bytes gives 8. The name 3.zip, which the server
        // answers with 404, gives 3.
        assertEquals("7 2", last(callToNative(update("2.zip", zip.length + 1, zip))));
        assertEquals("8 2", last(callToNative(update("2.zip", zip.length, new byte[0]))));
        assertEquals("3 2", last(callToNative(update("3.zip", zip.length, zip))));
        VersionMgr.getInstance().setResVersion(1);
        // With res version 1, a folder made at js/main.js leaves no room to write that entry, and
        // the unpack is expected to answer 4.
        assertTrue(new File(sandbox, "js/main.js").mkdirs());
        assertEquals("4 2", last(callToNative(update("2.zip", zip.length, zip))));
        // Serving bytes that are not a zip, with matching size and md5, must also answer 4. None
        // of the failed updates may change the res version from 1.
        zip = "not a zip".getBytes(StandardCharsets.UTF_8);
        assertEquals("4 2", last(callToNative(update("2.zip", zip.length, zip))));
        assertEquals(1, VersionMgr.getInstance().getResVersion());
    }

    @Test
    public void deleteJsFileKeepsTheFilesTheManifestNames() throws Exception {
        File game = write(new File(sandbox, "js/game.js"), "");
        File initial = write(new File(sandbox, "js/initial.js"), "");
        File stale = write(new File(sandbox, "js/stale.js"), "");
        // With no manifest.json in the sandbox, deleteJsFile still answers once but deletes
        // nothing.
        assertEquals(1, callToNative("{\"funcName\":\"UpdateMgr:deleteJsFile\"}").size());
        assertTrue(stale.exists());

        // With a manifest, only the js files listed under game or initial are kept, and stale.js
        // is removed.
        write(new File(sandbox, "manifest.json"), "{\"game\":[\"js/game.js\"],\"initial\":[\"js/initial.js\"]}");
        callToNative("{\"funcName\":\"UpdateMgr:deleteJsFile\"}");
        assertTrue(game.exists() && initial.exists());
        assertFalse(stale.exists());
    }

    @Test
    public void restartCleansJsAndShowsANewEngine() throws Exception {
        EgretNativeAndroid before = engine();
        // An empty manifest makes every js file stale, so the clean-up done by restart must remove
        // stale.js.
        write(new File(sandbox, "manifest.json"), "{\"game\":[],\"initial\":[]}");
        File stale = write(new File(sandbox, "js/stale.js"), "");
        callToNative("{\"funcName\":\"UpdateMgr:restart\"}");
        assertFalse(stale.exists());
        // Restart is expected to exit the old engine and show a new one as the content view's
        // first child. It must also answer on the new engine, whose onNative list starts empty, so
        // the new engine's first message is the restart reply.
        assertNotSame(before, engine());
        assertTrue(logged("SDKMgr").contains("Get @onState: exited"));
        assertSame(engine().getRootFrameLayout(), ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("UpdateMgr:restart", new JSONObject(engine().messagesTo("onNative").get(0)).getString("funcName"));
    }

    @Test
    @SuppressWarnings("removal")
    public void exitAppExitsTheProcess() throws Exception {
        // A security manager that allows everything except exit turns System.exit into a
        // SecurityException carrying the status. The test JVM keeps running, and the test sees
        // status 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            callToNative("{\"funcName\":\"UpdateMgr:exitApp\"}");
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally, so a failed assertion can't leave the exit block in place for
            // later tests in the same JVM.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void showToastShowsAToast() {
        UpdateMgr.getInstance().showToast();
        // Expects this exact text and the short duration on the latest toast.
        assertEquals("默认Toast样式", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
