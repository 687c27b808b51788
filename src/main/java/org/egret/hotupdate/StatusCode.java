/*
 * Outcome codes for an update run. The numeric code travels as a string, via getStrCode, from the
 * background task to UpdateMgr and on to the script side.
 */
package org.egret.hotupdate;

enum StatusCode {
    success(0, "成功"),
    fail(1, "失败"),
    delZipFail(2, "删除zip失败"),
    downloadZipFail(3, "下载zip失败"),
    unzipFail(4, "解压失败"),
    downloading(5, "下载中"),
    unzipping(6, "解压中"),
    fileSizeError(7, "文件大小错误"),
    fileMD5Error(8, "文件md5错误");

    private final int code;
    private final String message;

    private StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }
    public String getStrCode(){return ""+this.code;}
    public String getMsg() {
        return this.message;
    }
}
