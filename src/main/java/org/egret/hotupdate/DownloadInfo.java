/*
 * Holds one update package's source URL, zip and extract paths, expected size and MD5.
 */
package org.egret.hotupdate;

import android.os.Handler;

class DownloadInfo {
    public String key;
    public String name;
    public String url_zip;
    public String path_zip;
    public String path_unZip;
    public long size;
    public String md5;
    public Handler handler = null;
}
