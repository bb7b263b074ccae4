package com.talvirio.sdk.core.cache;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.core.file.FileCacheManager;
import com.talvirio.sdk.util.HashUtils;

import java.io.File;

/**
 * Local copies of ad resources (videos, end cards, icons) and of the web video template, as
 * file:// URLs. A resource is cached under the hash of its URL plus the URL's file extension.
 */
public class CacheManager {
    /** Directory of ad resources under the FileCacheManager root. */
    public static final String CACHE_DIR = "Telnono/cache/res";
    /** Directory of the web video template; its page is index.html. */
    public static final String TEMPLATE_DIR = "Telnono/template";

    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** File name of a URL in the cache: hash plus the extension of its path, e.g. "3f2a.mp4". */
    public String getFileName(String url) {
        String path = url;
        // The query is cut off only to find the extension. The hash below still covers the whole
        // URL, so the same path with a different query gets a separate file.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String ext = "";
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && dot < path.length() - 1) {
            ext = "." + path.substring(dot + 1);
        }
        return HashUtils.hash(url) + ext;
    }

    /** The file:// URL of the cached copy of url, or null when it is not cached. */
    public String getCachedPath(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        File file = FileCacheManager.getInstance(context).getFile(getFileName(url), CACHE_DIR);
        return file == null ? null : "file://" + file.getAbsolutePath();
    }

    /** Downloads url into the resource cache; the callback gets the file:// URL or null. */
    public void download(Context context, String url, DownloadCallback callback) {
        // The context must not be null here, because DownloadTask reads its application context at
        // once; getCachedPath, by contrast, checks for null.
        new DownloadTask(CACHE_DIR).execute(context, url, callback);
    }

    /** The file:// URL of the cached web video template, or null when none is cached. */
    public String getTemplateUrl(Context context) {
        if (context == null) {
            return null;
        }
        File file = FileCacheManager.getInstance(context).getFile("index.html", TEMPLATE_DIR);
        return file == null ? null : "file://" + file.getAbsolutePath();
    }
}
