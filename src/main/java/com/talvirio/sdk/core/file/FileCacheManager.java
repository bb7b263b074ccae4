/*
 * Lazily created singleton that resolves relative names against the app's files directory. The
 * root is fixed by the first context passed in, and later contexts are ignored. getFile treats
 * empty files as absent, which keeps zero-length files out of cache lookups.
 */
package com.talvirio.sdk.core.file;

import android.content.Context;

import java.io.File;

/**
 * The SDK's file cache under the app's files directory. Directories are given relative to the
 * root (a leading "/" is allowed), e.g. "Telnono/cache/dsp_" + placement id.
 */
public class FileCacheManager {
    private static FileCacheManager instance;

    private final File root;

    private FileCacheManager(Context context) {
        // Prefers the application context's files directory; only the resulting File is kept, not
        // the context.
        root = context.getApplicationContext() != null
                ? context.getApplicationContext().getFilesDir() : context.getFilesDir();
    }

    public static synchronized FileCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileCacheManager(context);
        }
        return instance;
    }

    /** The root path, ending with "/". */
    public String getRootDir() {
        return root.getAbsolutePath() + File.separator;
    }

    /** The directory under the root, created when missing. */
    public File getDir(String dir) {
        File file = new File(root, dir == null ? "" : dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /** The cached file, or null when it does not exist or is empty. */
    public File getFile(String name, String dir) {
        File file = new File(new File(root, dir == null ? "" : dir), name);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /** Number of files in the directory; 0 when it does not exist. */
    public int getFileCount(String dir) {
        // listFiles returns null for a missing path or a plain file, which counts as 0; each
        // subdirectory counts as one entry.
        File[] files = new File(root, dir == null ? "" : dir).listFiles();
        return files == null ? 0 : files.length;
    }

    /** Deletes the directory (an absolute path) with everything in it. */
    public boolean deleteDir(String path) {
        return delete(new File(path));
    }

    private boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Reports success when the file is already gone. Children are deleted first because
        // File.delete fails on a directory that is not empty.
        return !file.exists() || file.delete();
    }
}
