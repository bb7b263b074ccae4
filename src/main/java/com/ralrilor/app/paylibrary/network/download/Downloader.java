/*
 * Downloads a URL to a file path and reports start, progress, success or failure through a
 * DownloadListener. download calls onDownloadStart on the caller's thread, then enqueues the
 * request on a lazily built Retrofit whose callbacks run on a single-thread executor.
 * writeResponse therefore streams the body to disk off the main thread, and all later listener
 * calls arrive on that executor thread.
 */
package com.ralrilor.app.paylibrary.network.download;

import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.network.service.DownloadService;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;

public class Downloader {
    /**
     * This instance is kept apart from NetworkBase's: it has no custom interceptor or timeouts and
     * its own callback executor.
     */
    private static Retrofit retrofit;

    private static <T> T createService(Class<T> serviceClass) {
        if (serviceClass == null) {
            throw new RuntimeException("serviceClass can not be null");
        }

        return getRetrofit().create(serviceClass);
    }

    public static void download(String url, final String path, final DownloadListener downloadListener) {
        // This runs on the calling thread before the request is queued, and a null listener throws
        // here.
        downloadListener.onDownloadStart();
        createService(DownloadService.class)
                .download(url)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        writeResponse(response, path, downloadListener);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The throwable's message is passed on as is and may be null.
                        downloadListener.onDownloadFailed(-1, t.getMessage());
                    }
                });
    }

    /**
     * 构建OkHttp
     */
    private static OkHttpClient getClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        HttpLoggingInterceptor.Level logLevel;

        if (PaySdk.isDebug() || SDKLog.isDebug()) {
            logLevel = HttpLoggingInterceptor.Level.BODY;
        } else {
            logLevel = HttpLoggingInterceptor.Level.NONE;
        }
        httpLoggingInterceptor.setLevel(logLevel);
        builder.addInterceptor(httpLoggingInterceptor);
        return builder.build();
    }

    private static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                        .baseUrl("http://test.com/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(getClient())
                        .callbackExecutor(Executors.newSingleThreadExecutor())
                        .build();
        }
        return retrofit;
    }

    private static void writeResponse(Response<ResponseBody> response, String path, DownloadListener downloadListener) {
        // Retrofit leaves the body null for non-2xx statuses, so HTTP errors also land here with
        // this message.
        if (response == null || response.body() == null) {
            downloadListener.onDownloadFailed(-1, "response is null");
            return;
        }
        File file = new File(path);
        // The file is created only when neither it nor its parent exists; mkdirs makes every
        // missing directory level.
        if (file.exists() || file.getParentFile().exists()) {
        } else {
            try {
                //在父目录中创建
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                response.body().close();
                downloadListener.onDownloadFailed(-1, "createNewFile IOException");
                return;
            }
        }
        InputStream is = null;
        byte[] buf = new byte[1024];
        int len = 0;
        OutputStream fos = null;
        try {
            is = response.body().byteStream();
            // This is -1 when the server sends no Content-Length.
            long total = response.body().contentLength();
            // The file is created if missing or truncated if present, so an existing file at the
            // path is overwritten.
            fos = new BufferedOutputStream(new FileOutputStream(file));
            long sum = 0;
            int progress = 0;
            int lastProgress = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // Whole percent, e.g. total 2048 gives 50 after the first 1024-byte read. An unknown
                // (-1) or zero length gives no progress.
                progress = total > 0 ? (int) (sum * 100 / total) : 0;
                // 下载中
                if (progress != lastProgress) {
                    // Progress is reported only when the whole percent changes, so onProgress gets
                    // at most 100 calls and never gets 0.
                    downloadListener.onProgress(progress);
                    lastProgress = progress;
                }
            }
            fos.flush();
            // Success is reported after flushing but before the streams are closed in finally.
            downloadListener.onDownloadSuccess(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            // Read or write failures are reported with -1, like every other failure in this class.
            downloadListener.onDownloadFailed(-1, "IOException");
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // file stream close.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
