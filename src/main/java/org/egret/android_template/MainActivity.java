/*
 * Hosts the app's single screen. On creation it makes sure a jar bundled in assets exists in
 * private storage, then starts SDKMgr. Afterwards it forwards pause, resume, back-key and destroy
 * events to that same SDKMgr singleton, so its state follows the activity lifecycle.
 */
package org.egret.android_template;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.egret.sdk.SDKMgr;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";
    // Copies the jar from assets into the files directory unless it is already there
    private void copyJarToFilesDir(Context context, String jarName) throws IOException {
        File outFile = new File(context.getFilesDir(), jarName);
        Log.i("copyJarToFilesDir",jarName);
        // An existing file is never replaced, so a changed jar in assets only reaches storage
        // after the old copy is removed.
        if (outFile.exists()) {
            Log.i("copyJarToFilesDir", "如果文件已经存在，返回");
            return;
        }
        InputStream inputStream = context.getAssets().open(jarName);
        OutputStream outputStream = new FileOutputStream(outFile);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        outputStream.close();
        // Leaves the copy readable by every user and clears the write and execute bits for all
        // users, the owner included.
        outFile.setReadable(true,false);
        outFile.setWritable(false,false);
        outFile.setExecutable(false,false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The copy runs before SDKMgr.init, so the jar is already in the files directory when
            // init starts. Any copy failure is rethrown unchecked and ends onCreate.
            copyJarToFilesDir(this,"runtime-dex.jar");
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        //Init EgretSDK
        SDKMgr.getInstance().init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKMgr.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKMgr.getInstance().onResume();
    }

    //监听keyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Monitor the back button of Android
        if (keyCode == KeyEvent.KEYCODE_BACK){
            SDKMgr.getInstance().onKeyDown(keyCode, event);
        }
        // The key event always continues to super as well, so the back key keeps its default
        // activity handling after SDKMgr has seen it.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // SDKMgr is torn down before the activity's own destroy handling runs.
        SDKMgr.getInstance().onDestroy();
        super.onDestroy();
    }
}
