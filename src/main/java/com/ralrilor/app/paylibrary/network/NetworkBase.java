/*
 * Builds the shared Retrofit client for the pay SDK's API and prepares request parameter maps.
 * paramEncrypt stamps a request time, signs the plaintext values through getSign and SecurityUtil,
 * then AES-encrypts the other values in place. createService uses one lazily built Retrofit
 * against PaySdk's host, with OkHttp logging set by the debug flags.
 */
package com.ralrilor.app.paylibrary.network;

import android.text.TextUtils;
import android.util.Log;

import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.security.AESUtils;
import com.ralrilor.app.paylibrary.security.SecurityUtil;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class NetworkBase {

    /**
     * A null class throws here rather than reaching Retrofit, and each call asks the single cached
     * Retrofit for a new proxy.
     */
    public static <T> T createService(Class<T> serviceClass) {
        if (serviceClass == null) {
            throw new RuntimeException("serviceClass can not be null");
        }

        return getRetrofit().create(serviceClass);
    }

    /**
     * 构建OkHttp
     */
    private static OkHttpClient getClient() {

        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();

        HttpLoggingInterceptor.Level logLevel;

        // Full request and response bodies are logged when either debug flag is set; otherwise
        // logging is off.
        if (PaySdk.isDebug() || SDKLog.isDebug()) {
            logLevel = HttpLoggingInterceptor.Level.BODY;
        }else {
            logLevel = HttpLoggingInterceptor.Level.NONE;
        }
        logInterceptor.setLevel(logLevel);
        // The logging interceptor runs before BaseInterceptor, and only the connect timeout
        // differs from OkHttp's defaults.
        return new OkHttpClient
                .Builder()
                .addInterceptor(logInterceptor)
                .addInterceptor(new BaseInterceptor())
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Retrofit
     */
    private static  Retrofit retrofit;

    private static synchronized Retrofit getRetrofit() {
        // It is built once under the class lock, and the host is read only on this first call, so
        // PaySdk's host must be set before any service is created.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(PaySdk.getHost())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getClient())
                    .build();
        }
        return retrofit;
    }

    private static WeakHashMap<Class, Object> serviceCache = new WeakHashMap<>();

    public static String getSign(Map param){
        StringBuilder targetString = new StringBuilder();

        List<Map.Entry<String,String>> mapList = new ArrayList(param.entrySet());

        // Entries are sorted by key in ascending String order, with null entries first, and the
        // values are then joined with no separator, so {b=2, a=1} gives "12".
        Collections.sort(mapList, new Comparator<Map.Entry<String,String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                if(o1 == null && o2 == null){
                    return 0;
                } else if(o1 == null && o2 != null){
                    return -1;
                }else if(o1 != null && o2 == null){
                    return 1;
                }else {
                    return o1.getKey().compareTo(o2.getKey());
                }
            }
        });

        for (Map.Entry<String,String> entry:mapList){
            Log.e("signsign", entry.getKey());
            targetString.append(String.valueOf(entry.getValue()));
        }

        return targetString.toString();
    }

    public static void paramEncrypt(Map paramMap){
        if(paramMap != null){

            // The time is in seconds since the epoch and is added before signing, so the timestamp
            // is part of the signed string.
            paramMap.put("requestTime", System.currentTimeMillis()/1000);
            // getSign runs before sign is inserted, so the signature covers the plaintext values
            // including requestTime but not itself; for example {amount=5} at time 1000 signs
            // "51000".
            paramMap.put("sign", SecurityUtil.getSign(getSign(paramMap)));

            // Keys are copied to an array so that values can be replaced during the loop; each key
            // is cast to CharSequence, so keys must be text.
            Object[] array = paramMap.keySet().toArray();
            if (array != null){
                for (Object key : array){
                    if(!TextUtils.equals((CharSequence) key,"requestTime") && !TextUtils.equals((CharSequence) key, "sign")){
                        Object value = paramMap.get(key);
                        if(value != null){
                            // Only requestTime and sign stay plain; every other non-null value is
                            // replaced in the caller's map by its AES ciphertext.
                            paramMap.put(key, AESUtils.getInstance().encrypt(value.toString()));
                        }
                    }
                }
            }
        }
    }

    public static class BaseInterceptor implements Interceptor {

        public BaseInterceptor(){}

        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.proceed(chain.request());
        }
    }
}
