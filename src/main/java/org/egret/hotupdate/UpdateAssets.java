/*
 * Downloads a zip over HTTP, checks its byte size and MD5, extracts it into the update directory
 * and deletes the zip, all on an AsyncTask background thread. doInBackground runs these stages in
 * order, stops at the first one that fails, and returns that StatusCode as a decimal string.
 * Download and extraction progress share one integer channel that onProgressUpdate decodes. The
 * final string reaches UpdateMgr on the main thread through onPostExecute, as either
 * updateComplete or updateFail.
 */
package org.egret.hotupdate;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateAssets {

    private static UpdateAssets instance;
    private static String TAG = "UpdateAssets";

    public static UpdateAssets getInstance() {
        if (instance == null)
            instance = new UpdateAssets();
        return instance;
    }

    private Activity sActivity = null;

    public void init(Activity context) {
        sActivity = context;
    }

    /**
     * AsyncTask.execute queues tasks on the shared serial executor, so a second call waits behind
     * any task still running. Nothing here cancels earlier tasks.
     */
    public void startDownload(DownloadInfo downloadInfo) {
        new HotUpdateTask(downloadInfo).execute();
    }

    public class HotUpdateTask extends AsyncTask<Integer, Integer, String> {
        private DownloadInfo downloadInfo = null;

        public HotUpdateTask(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        private void sendMessage(StatusCode code, String data) {
            if (downloadInfo.handler != null) {
                Message msg = new Message();
                msg.what = code.getCode();
                msg.obj = data;
                downloadInfo.handler.sendMessage(msg);
            }
        }

        /**
         * Runs on the main thread. The result string is compared with success's code, and every
         * other code, size and MD5 errors included, goes to updateFail unchanged.
         */
        @Override
        protected void onPostExecute(String code) {
            if (code.equals(StatusCode.success.getStrCode())) {
                UpdateMgr.getInstance().updateComplete(downloadInfo);
            } else {
                UpdateMgr.getInstance().updateFail(downloadInfo, code);
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Values up to 100 are download percentages. unzip publishes its percentage plus 100,
            // so 145, for example, is reported as unzipping at 45.
            int progress = values[0];
            if (progress <= 100) {
                UpdateMgr.getInstance().updateProgress(downloadInfo, StatusCode.downloading, progress);
            } else {
                UpdateMgr.getInstance().updateProgress(downloadInfo, StatusCode.unzipping, progress - 100);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            StatusCode code = StatusCode.success;

            long signForURL = System.currentTimeMillis();//防止缓存下载内容
            // The "?sign=" part is appended directly, so url_zip is expected to carry no query
            // string of its own.
            String urlStr = downloadInfo.url_zip + "?sign=" + signForURL;
            String zipPath = downloadInfo.path_zip;
            String unZipPath = downloadInfo.path_unZip;
            long size = downloadInfo.size;
            String md5 = downloadInfo.md5;

            try {
                {
                    //下载
                    File file = new File(zipPath);
                    // The zip must resolve inside the extraction directory. rootPath ends with a
                    // separator, so with path_unZip "/d/" a zip path "/d/../x.zip" canonicalises
                    // to "/x.zip". That path fails the prefix test, and the task returns fail
                    // before any file is touched.
                    String rootPath = new File(unZipPath).getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(rootPath)) {
                        Log.d(TAG, "文件路径无效: " + zipPath);
                        return StatusCode.fail.getStrCode();
                    }
                    // A leftover zip from an earlier run is removed first. If it cannot be
                    // deleted, the task stops with delZipFail.
                    if (file.exists() && file.isFile()) {
                        if (!file.delete()) {
                            Log.d(TAG, "文件：" + zipPath + " 删除失败");
                            return StatusCode.delZipFail.getStrCode();
                        }
                    }
                    code = downloadZip(urlStr, zipPath);
                    if (code != StatusCode.success) {
                        Log.d(TAG, "文件下载失败: " + urlStr);
                        return code.getStrCode();
                    }
                }
                {
                    //解压前先验证文件完整性
                    code = checkZip(zipPath, size, md5);
                    if (code != StatusCode.success) {
                        Log.d(TAG, "验证文件完整性失败: " + zipPath + ", code:" + code.getMsg());
                        return code.getStrCode();
                    }
                }
                {
                    //解压
                    code = unzip(zipPath, unZipPath);
                    if (code != StatusCode.success) {
                        Log.d(TAG, "文件解压失败: " + zipPath);
                        return code.getStrCode();
                    }
                }
                {
                    //完成后删除
                    File file = new File(zipPath);
                    // Reached only when every stage succeeded. A failed run leaves its zip on
                    // disk, and the next run deletes it at the start.
                    if (file.exists()) {
                        file.delete();
                        Log.d(TAG, "解压结束，删除文件：" + zipPath);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.toString());
                // Any exception escaping the stages becomes the generic fail code. This includes
                // the NullPointerException raised in checkZip when getFileMD5 returns null.
                code = StatusCode.fail;
            }

            if (code == StatusCode.success) {
                Log.d(TAG, "文件下载解压成功: " + urlStr);
            } else {
                Log.d(TAG, "文件下载解压失败: " + urlStr);
            }
            return code.getStrCode();
        }

        private StatusCode downloadZip(String urlStr, String filePath) {
            StatusCode retCode = StatusCode.success;
            HttpURLConnection urlConn = null;
            try {
                URL url = new URL(urlStr);
                urlConn = (HttpURLConnection) url.openConnection();
                // Connecting and each read wait at most 30 seconds. A timeout throws, and the
                // catch below turns it into downloadZipFail.
                urlConn.setConnectTimeout(30000);
                urlConn.setReadTimeout(30000);
                urlConn.setRequestProperty(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                // getContentLength gives -1 when no length is sent. In that case no progress is
                // published, but the file is still written.
                int fileSize = urlConn.getContentLength();

                int hasread = 0;
                int totalRead = 0;
                byte[] buffer = new byte[8192];

                File file = new File(filePath);
                // getInputStream throws for HTTP error statuses, which also ends in
                // downloadZipFail. Try-with-resources closes both streams even when a read or
                // write fails.
                try (InputStream in = urlConn.getInputStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    while ((hasread = in.read(buffer)) > 0) {
                        totalRead += hasread;
                        out.write(buffer, 0, hasread);
                        //计算当前文件下载的百分比并显示
                        int percentage = (int) ((float) totalRead / fileSize * 100);
                        // Example: after 4096 of 8192 bytes, the percentage is 50.
                        if (fileSize > 0)
                            publishProgress(percentage);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                retCode = StatusCode.downloadZipFail;
            } finally {
                if (urlConn != null)
                    urlConn.disconnect();
            }
            return retCode;
        }

        /**
         * Size is checked first, and the MD5 only when the sizes match. A missing file (size -1)
         * or a truncated download therefore reports fileSizeError without hashing.
         */
        public StatusCode checkZip(String path, long size, String md5) {
            StatusCode code = StatusCode.success;

            //检查文件大小
            long fileSize = getFileSize(path);
            if (fileSize != size) {
                code = StatusCode.fileSizeError;
            } else {
                //检查文件md5
                String fileMd5 = getFileMD5(path);
                // getFileMD5 yields lowercase hex and equals is case-sensitive, so the expected
                // md5 must be lowercase too.
                if (!fileMd5.equals(md5)) {
                    code = StatusCode.fileMD5Error;
                }
            }
            return code;
        }

        public StatusCode unzip(String zipFilePath, String destinationDirectory) {
            StatusCode retCode = StatusCode.success;

            // Entry names are decoded as GBK rather than ZipFile's UTF-8 default.
            try (ZipFile zipFile = new ZipFile(zipFilePath, Charset.forName("GBK"))) {

                // The first pass sums the uncompressed entry sizes to get the denominator for
                // extraction progress. The second pass does the extracting.
                int totalSize = 0;
                Enumeration<? extends ZipEntry> enumEntries = zipFile.entries();
                while (enumEntries.hasMoreElements()) {
                    ZipEntry entry = enumEntries.nextElement();
                    totalSize += entry.getSize();
                }


                int size = 0;
                int unzippedSize = 0;
                enumEntries = zipFile.entries();
                while (enumEntries.hasMoreElements()) {
                    ZipEntry entry = enumEntries.nextElement();
                    size = unzipEntry(zipFile, entry, destinationDirectory);
                    unzippedSize += size;
                    // Example: after 300 of 1200 bytes, 25 is published as 125, so
                    // onProgressUpdate can tell it apart from a download percentage.
                    int percentage = (int) ((float) unzippedSize / totalSize * 100);
                    publishProgress(percentage + 100);
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                // One failing entry, including a rejected path, aborts the rest of the archive.
                // Files already extracted stay on disk.
                retCode = StatusCode.unzipFail;
            }
            return retCode;
        }

        private int unzipEntry(ZipFile zipfile, ZipEntry entry,
                               String outputDir) throws Exception {
            int size = 0;
            try {
                // Backslashes become slashes before the check below, so ..\a.js is treated as
                // ../a.js, resolves outside outputDir and is rejected.
                File outputFile = new File(outputDir, androidPath(entry.getName()));
                // Reject entries that would land outside the output directory
                String rootPath = new File(outputDir).getCanonicalPath() + File.separator;
                if (!outputFile.getCanonicalPath().startsWith(rootPath)) {
                    throw new Exception("Invalid zip entry: " + entry.getName());
                }
                // Directory entries only create the directory. File entries create their parent
                // first, because an archive need not list directories separately.
                if (entry.isDirectory()) {
                    makeRoot(outputFile);
                } else {
                    makeRoot(outputFile.getParentFile());

                    try (InputStream in = zipfile.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(outputFile)) {
                        int BUFFER_SIZE = 1024 * 4;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int length = 0;
                        while ((length = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            out.write(buffer, 0, length);
                            // The count returned is the bytes actually written, which unzip adds
                            // to its progress total.
                            size += length;
                        }
                    }
                }
            } catch (Exception e) {
                // Logs and rethrows, so the failure still reaches unzip and becomes unzipFail.
                Log.e("", e.toString());
                throw e;
            }
            return size;
        }

        private String androidPath(String path) {
            return path.replace('\\', '/');
        }

        /**
         * Throws when mkdirs fails, which aborts extraction through unzipEntry.
         */
        private void makeRoot(File dir) throws Exception {
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new Exception("");
                }
            }
        }

        /**
         * Returns -1 for a missing path or a directory, which checkZip then reports as a size
         * mismatch.
         */
        public long getFileSize(String filePath) {
            long size = -1;
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                size = file.length();
            }
            return size;
        }

        /**
         * Streams the file through MD5 in 8 KB chunks, so the file is never held in memory whole.
         * Returns 32 lowercase hex digits, or null when reading fails.
         */
        public String getFileMD5(String filePath) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream input = new FileInputStream(filePath);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
                input.close();

                StringBuilder sb = new StringBuilder();
                for (byte b : digest.digest()) {
                    // Masking with 0xff stops negative bytes from sign-extending, so each byte
                    // prints as exactly two hex digits.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
