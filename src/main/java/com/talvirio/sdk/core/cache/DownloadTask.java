/*
 * Runs each download on a shared two-thread pool with one OkHttp client (15 s connect, 30 s read)
 * and posts the result to the main looper, so callers never block and hear back on the main
 * thread. execute turns the URL into a string before queuing. download then checks the cache,
 * streams the body to a .tmp sibling file and renames it into place.
 */
package com.talvirio.sdk.core.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvirio.sdk.core.file.FileCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one URL into a cache directory (relative to the FileCacheManager root) under the name
 * CacheManager gives it, or the name given. The file is written to a temporary name first and renamed when complete,
 * so a cached file is always whole. An already cached file is not fetched again.
 */
public class DownloadTask {
    /**
     * Static pool shared by every task, so at most two downloads run at once and the rest wait in
     * the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final String dir;
    private final String fileName;

    public DownloadTask(String dir) {
        this(dir, null);
    }

    /** fileName: the name to save under instead of the one CacheManager gives the URL. */
    public DownloadTask(String dir, String fileName) {
        this.dir = dir;
        this.fileName = fileName;
    }

    public void execute(Context context, Object url, final DownloadCallback callback) {
        // Falls back to the given context when there is no application context; a null context
        // fails here, before anything is queued.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String source = url == null ? null : url.toString();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String result = download(appContext, source);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinish(result);
                        }
                    }
                });
            }
        });
    }

    private String download(Context context, String url) {
        // Only strings that start with "http" (so https too) are fetched; anything else, including
        // null, yields null.
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        String name = fileName != null ? fileName : CacheManager.getInstance().getFileName(url);
        FileCacheManager files = FileCacheManager.getInstance(context);
        File cached = files.getFile(name, dir);
        // A cache hit returns at once without a network call. A zero-length file is not a hit,
        // because getFile rejects it.
        if (cached != null) {
            return "file://" + cached.getAbsolutePath();
        }
        File target = new File(files.getDir(dir), name);
        // Writing under a .tmp name keeps getFile from seeing a partly written file under the
        // final name.
        File temp = new File(target.getPath() + ".tmp");
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // An empty body or a failed rename counts as failure, and the temp file is removed so
            // no .tmp is left behind.
            if (temp.length() == 0 || !temp.renameTo(target)) {
                temp.delete();
                return null;
            }
            return "file://" + target.getAbsolutePath();
        } catch (Exception e) {
            temp.delete();
            return null;
        }
    }
}
