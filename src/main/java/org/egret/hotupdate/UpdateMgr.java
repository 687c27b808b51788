/*
 * Bridges script calls to the native update and version logic. handleSdk dispatches on a
 * "Class:method" string: version queries and first-run seeding go to VersionMgr, and startUpdate
 * builds a DownloadInfo under the sandbox directory and hands it to UpdateAssets. The cleanup
 * calls prune the extracted js folder. Results return through SDKMgr.callToJS, and the startUpdate
 * call name is kept so that later progress, failure and completion callbacks reach the same script
 * function.
 */
package org.egret.hotupdate;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.egret.sdk.SDKMgr;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMgr {
    private static UpdateMgr instance;
    private static String TAG = "UpdateMgr";
    /**
     * Every sandbox path is built from this name, so changing it points all lookups and cleanup at
     * a different directory.
     */
    public static final String egretPreloadDir = "update_asstes";
    private Activity sActivity = null;
    private String sandBoxPath = "";
    /**
     * Set only by startUpdate. Before the first startUpdate, update callbacks would go out with an
     * empty name.
     */
    private String classFuncName = "";

    public static UpdateMgr getInstance() {
        if (instance == null)
            instance = new UpdateMgr();
        return instance;
    }

    /**
     * Must run before handleSdk or removeUpdateAssetsDir, because every path below comes from
     * sandBoxPath, which stays empty until then.
     */
    public void init(Activity context) {
        sActivity = context;
        sandBoxPath = sActivity.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + egretPreloadDir;
    }

    public String getSandboxPath() {
        return sandBoxPath;
    }

    public void handleSdk(Activity context, String classFuncName, JSONObject data) {
        if (classFuncName.equals("UpdateMgr:setVersionForFirst")) {
            // optInt gives 0 when resVer is absent, and that 0 is then used as the default
            // resource version.
            int resver = data.optInt("resVer");
            VersionMgr.getInstance().setVersionForFirst(resver);
            SDKMgr.getInstance().callToJS(true, classFuncName, null);
        } else if (classFuncName.equals("UpdateMgr:getVersion")) {
            final int appVerCode = VersionMgr.getInstance().getAppVersionCode();
            final int resVerCode = VersionMgr.getInstance().getResVersion();
            // Both values are sent as strings. A resVerCode of -1 means no resource version has
            // been stored yet.
            HashMap<String, String> map = new HashMap<String, String>() {{
                put("appVerCode", "" + appVerCode);
                put("resVerCode", "" + resVerCode);
            }};
            SDKMgr.getInstance().callToJS(true, classFuncName, map);
        } else if (classFuncName.equals("UpdateMgr:startUpdate")) {
            this.classFuncName = classFuncName;
            String key, url, name, md5;
            long fileSize;

            // The opt calls return empty strings or 0 for missing keys instead of throwing, so a
            // missing field only shows up later as a failed download or check.
            key = data.optString("key");
            url = data.optString("update_url");
            name = data.optString("name");
            fileSize = data.optLong("size");
            md5 = data.optString("md5");

            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.key = key;
            downloadInfo.name = name;
            downloadInfo.size = fileSize;
            downloadInfo.md5 = md5;
            downloadInfo.path_unZip = sandBoxPath + "/";
            // The zip is placed inside the extraction directory, which the download task's path
            // test requires. name is appended to update_url with no separator added, so update_url
            // must end with one.
            downloadInfo.path_zip = downloadInfo.path_unZip + name;
            downloadInfo.url_zip = url + name;

            Log.d(TAG, "下载文件: " + name);
            Log.d(TAG, "下载路径: " + downloadInfo.url_zip);
            Log.d(TAG, "存放路径: " + downloadInfo.path_zip);
            Log.d(TAG, "解压路径: " + downloadInfo.path_unZip);

            // Returns at once. The outcome arrives later through updateProgress, updateFail or
            // updateComplete.
            UpdateAssets.getInstance().startDownload(downloadInfo);
        } else if (classFuncName.equals("UpdateMgr:deleteJsFile")) {
            deleteJsFile();
            SDKMgr.getInstance().callToJS(true, classFuncName, null);
        } else if (classFuncName.equals("UpdateMgr:restart")) {
            // Pruning finishes before reStartEgret, so the js folder already matches the manifest
            // when the restart begins.
            deleteJsFile();
            SDKMgr.getInstance().reStartEgret();
            SDKMgr.getInstance().callToJS(true, classFuncName, null);
        } else if (classFuncName.equals("UpdateMgr:exitApp")) {
            this.exitApp();
        }
    }

    public void showToast() {
        Toast.makeText(sActivity.getApplicationContext(), "默认Toast样式", Toast.LENGTH_SHORT).show();
    }

    /**
     * downloadInfo is not read. The script gets the phase code (5 downloading, 6 unzipping) and a
     * percentage from 0 to 100.
     */
    public void updateProgress(DownloadInfo downloadInfo, StatusCode code, int progress) {
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("code", code.getStrCode());
            put("progress", progress + "");
        }};
        SDKMgr.getInstance().callToJS(true, classFuncName, map);
    }

    /**
     * code is the decimal StatusCode string, forwarded unchanged with the package key.
     */
    public void updateFail(DownloadInfo downloadInfo, String code) {
        Log.d(TAG, "更新失败: " + downloadInfo.name);

        HashMap<String, String> map = new HashMap<String, String>() {{
            put("code", code);
            put("fileKey", downloadInfo.key);
        }};
        SDKMgr.getInstance().callToJS(true, classFuncName, map);
    }

    /**
     * Called on the main thread from onPostExecute. The package key doubles as the new resource
     * version. parseInt throws on a non-numeric key, and then the version is not saved and the
     * script is not notified.
     */
    public void updateComplete(DownloadInfo downloadInfo) {
        Log.d(TAG, "更新完成: " + downloadInfo.name + ", key:" + downloadInfo.key);

        //下载完成，更新资源的数字版本
        int resVersion = Integer.parseInt(downloadInfo.key);
        VersionMgr.getInstance().setResVersion(resVersion);

        HashMap<String, String> map = new HashMap<String, String>() {{
            put("code", StatusCode.success.getStrCode());
            put("fileKey", downloadInfo.key);
        }};
        SDKMgr.getInstance().callToJS(true, classFuncName, map);
    }

    public void removeUpdateAssetsDir() {
        File target = new File(this.sandBoxPath);
        boolean result = deleteFolder(target);
        Log.d(TAG, "删除目录成功否：" + String.valueOf(result));
    }

    /**
     * Children are deleted depth-first because File.delete fails on a non-empty directory. The
     * result reflects only the top-level delete.
     */
    private boolean deleteFolder(File file) {
        if (file == null)
            return false;

        if (file.exists() && file.isDirectory()) {
            // 删除子文件和子文件夹
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFolder(f);
                }
            }
        }
        // 删除空文件夹或文件
        return file.delete();
    }

    /**
     * Keeps only the files named in the manifest's game and initial arrays, both of which must be
     * present. Everything else directly in the js folder is deleted. Returns false when the
     * manifest is missing or not valid JSON, or when there is no js folder, and true otherwise,
     * even if some deletes fail.
     */
    private boolean deleteJsFile() {
        File file = new File(this.sandBoxPath + "/" + "manifest.json");
        if (!file.exists()) {
            Log.d(TAG, "文件不存在：" + file.getAbsolutePath());
            return false;
        }
        try {
            StringBuilder jsonBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line);
                }
            }
            String jsonString = jsonBuilder.toString();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            HashMap<String, Integer> preserveFileMap = new HashMap<>();

            {
                JSONArray gameJsonArray = jsonObject.optJSONArray("game");
                JSONArray initialJsonArray = jsonObject.optJSONArray("initial");

                //保留游戏的js文件
                for (int i = 0; i < gameJsonArray.length(); i++) {
                    String key = gameJsonArray.optString(i);
                    // The first three characters are dropped before matching, so "js/main.js"
                    // keeps "main.js". Matching is by bare file name only.
                    key = key.substring(3);
                    preserveFileMap.put(key, 1);
                }
                for (int i = 0; i < initialJsonArray.length(); i++) {
                    String key = initialJsonArray.optString(i);
                    key = key.substring(3);
                    preserveFileMap.put(key, 1);
                }
            }

            File jsDir = new File(this.sandBoxPath + "/" + "js");
            if (!jsDir.exists() || !jsDir.isDirectory()) {
                return false;
            }
            // 获取子文件夹下的所有文件和文件夹
            File[] files = jsDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Unlisted subfolders are attempted too, but File.delete leaves a non-empty
                    // folder in place.
                    if (!preserveFileMap.containsKey(f.getName())) {
                        f.delete();
                        Log.d(TAG, "删除文件: " + f.getName());
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void exitApp() {
        // Ends the whole process immediately, so no callToJS reply is ever sent for this call.
        System.exit(0);
    }
}
