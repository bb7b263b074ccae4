/*
 * Lets the processes of one app tell whether another of them is in the foreground, using marker
 * files in a shared directory. markForeground and clearForeground create and delete the file named
 * after the current process. hasOtherForegroundProcess counts files with any other name, and
 * clearOtherProcessMarks lets the main process delete every file except its own. Errors are
 * printed and swallowed, and the check reports true when it fails.
 */
package com.telnono.utils.lifecycle;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import android.util.Log;

import com.telnono.utils.app.AppHelper;

import java.io.File;

// Each process keeps a marker file named after itself in the process dir while it is in the foreground
public class ProcessTracker {

    /**
     * Only the main process clears markers; other processes return at once. For example, with
     * markers "com.example" and "com.example:pay" present, the main process "com.example" deletes
     * only the second file.
     */
    public static void clearOtherProcessMarks(Context context) {

        try {
            if (!AppHelper.isMainProcess(context)) {
                return;
            }
            String app_process_name = AppHelper.getMainProcessName(context);
            String process_dir = getProcessDir(context);
            if (!TextUtils.isEmpty(process_dir)) {

                File parentFile = new File(process_dir);
                File[] files = parentFile.listFiles();
                if (files != null && files.length > 0) {

                    for (File file : files) {

                        if (!file.getName().equals(app_process_name)) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getCacheDirPath(Context context) {
        File cacheDir = null;
        // The external cache is tried when storage is mounted or not removable. If
        // getExternalCacheDir returns null, the internal cache is used instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (null != cacheDir) {
            return cacheDir.getAbsolutePath();
        }
        return null;
    }

    private static String getProcessDir(Context context) {
        // Every tracker operation goes through here, so the directory is created on first use.
        String processPath = getCacheDirPath(context) + File.separator + "process";
        Log.d("telnono", "process dir:" + processPath);
        File file = new File(processPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return processPath;
    }

    /**
     * The caller's own marker is ignored, so a process that has just marked itself still gets
     * false when it is the only one marked.
     */
    public static boolean hasOtherForegroundProcess(Context context) {
        String process_dir = getProcessDir(context);
        return hasOtherProcessMark(context, process_dir);
    }

    private static boolean hasOtherProcessMark(Context context, String process_dir) {
        try {
            int count = 0;
            String cur_process_name = AppHelper.getCurrentProcessName(context);
            if (!TextUtils.isEmpty(process_dir)) {

                File parentFile = new File(process_dir);
                File[] files = parentFile.listFiles();
                if (files != null && files.length > 0) {

                    for (File file : files) {
                        // With files "com.example" and "com.example:pay" and current process
                        // "com.example", the count becomes 1 and the method returns true.
                        if (!file.getName().equals(cur_process_name)) {
                            count++;
                        }
                    }

                }

            }
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception falls through to true, which the observers treat as a move inside the app,
        // so they skip the ad call or broadcast.
        return true;

    }

    public static void markForeground(Context context) {
        try {
            String cur_process_name = AppHelper.getCurrentProcessName(context);
            String process_dir = getProcessDir(context);
            String file_path = process_dir + File.separator + cur_process_name;
            File file = new File(file_path);
            // An existing marker is left as it is, so repeated start events do no extra work.
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearForeground(Context context) {
        try {
            String cur_process_name = AppHelper.getCurrentProcessName(context);
            String process_dir = getProcessDir(context);
            String file_path = process_dir + File.separator + cur_process_name;
            File file = new File(file_path);
            // A missing marker is simply ignored, so a stop without a matching start does nothing.
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
