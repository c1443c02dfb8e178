/*
 * Recursively deletes a file or directory tree from a path, logging each file and each failed
 * deletion through PHlog and carrying on with the rest.
 */
package com.melvinix.securecore.utils;

import java.io.File;

public class fileService {

    public static String TAG = "fileService";

    /**
     * 删除指定路径下所有文件和文件夹
     *
     * @param path 待删除的路径
     * @return 始终返回true
     */
    public static boolean deleteDir(String path) {
        // Bad input throws rather than returning false.
        if (path == null) {
            throw new RuntimeException("入参为空");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("路径不存在");
        }
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or on an I/O error, so the path itself is deleted
        // directly.
        if (files == null) {
            file.delete();
            return true;
        }
        if (files.length == 0) {
            file.delete();
            return true;
        }
        // Children are removed first because File.delete does not remove a non-empty directory.
        for (File childFile : files) {
            if (childFile.isDirectory()) {
                if (!deleteDir(childFile.getAbsolutePath())) {
                    PHlog.d(TAG, childFile.getPath() + "deleteDir:  删除目录失败 ：");
                }
            } else {
                PHlog.d(TAG, childFile.getPath());
                if (!childFile.delete()) {
                    PHlog.d(TAG, "deleteDir:  删除文件失败 ：");
                }
            }
        }
        // The outcome of this delete is not checked, so a directory left behind still yields true.
        file.delete();
        return true;
    }
}
