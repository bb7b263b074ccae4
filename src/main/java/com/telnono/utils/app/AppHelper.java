/*
 * Finds the name of the running process and compares it with the application's main process name.
 * getCurrentProcessName tries sources from cheapest to most costly: Application.getProcessName on
 * Android P and later, then the running-process list matched by pid, then /proc/self/cmdline, and
 * finally the main process name. isMainProcess combines the two lookups.
 */
package com.telnono.utils.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.util.List;

/**
 * Process names of the app: the current process and the main one (the application's process).
 */
public class AppHelper {

    public static String getCurrentProcessName(Context context) {
        // getProcessName exists only from API 28; an empty name there falls through to the other
        // sources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        int pid = Process.myPid();
        // Only an entry whose pid matches this process counts; a null service or a null list skips
        // this step.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        // Last resort: the command line of this process.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            // At most 256 bytes are read; when read returns -1, len is -1, the loop never runs and
            // end stays 0.
            int len = in.read(buf);
            int end = 0;
            // The arguments in cmdline are separated by NUL bytes, so the process name ends at the
            // first one.
            while (end < len && buf[end] != 0) {
                end++;
            }
            if (end > 0) {
                return new String(buf, 0, end);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when every source fails, so a process that cannot be identified is treated as
        // the main one.
        return getMainProcessName(context);
    }

    public static String getMainProcessName(Context context) {
        String name = context.getApplicationInfo().processName;
        // An empty processName in the ApplicationInfo means the process takes the package name.
        return TextUtils.isEmpty(name) ? context.getPackageName() : name;
    }

    public static boolean isMainProcess(Context context) {
        // The main name is never null here, so equals is called on it; a null current name just
        // gives false.
        return getMainProcessName(context).equals(getCurrentProcessName(context));
    }
}
