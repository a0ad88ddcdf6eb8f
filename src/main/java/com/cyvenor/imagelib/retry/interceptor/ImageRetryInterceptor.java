/*
 * An OkHttp interceptor that, while the retry config is enabled, sends image requests to the
 * configured master host and, on failure, retries them against backup hosts in order, pausing
 * before each attempt. A singleton holds the config, two OkHttp clients built from it that share
 * one dispatcher and one connection pool, and LRU caches of backup lists, master hosts and per-URL
 * retry progress. setRetryConfig must run before intercept for those clients to exist; until then,
 * master requests go through the chain and backups are skipped. If the last attempt threw, its
 * exception is rethrown as an IOException; an unsuccessful response without an exception is
 * returned as is.
 */
package com.cyvenor.imagelib.retry.interceptor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LruCache;

import com.cyvenor.imagelib.network.OkhttpClientForImage;
import com.cyvenor.imagelib.retry.RetryConfig;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class ImageRetryInterceptor implements Interceptor {


    private static final String TAG = "ImageRetryInterceptor";
    private static final String JOIN = "://";
    /**
     * 3000 ms. It also serves as the "unset" marker for mReadTimeOut and mConnectTimeOut, because
     * the timeout getters use those fields only when they differ from it.
     */
    private static final int DEFAULT_TIME_OUT = 3 * 1000;
    private int mReadTimeOut = DEFAULT_TIME_OUT;
    private int mConnectTimeOut = DEFAULT_TIME_OUT;
    private RetryConfig retryConfig;

    private OkHttpClient mainOkHttpClient;
    private OkHttpClient backupOkHttpClient;

    private LruCache<String, List<String>> backupHostMaps = new LruCache<>(50);
    private LruCache<String, String> masterHostMaps = new LruCache<>(50);
    private LruCache<String, Integer> retryURLCountCache = new LruCache<>(50);


    private ImageRetryInterceptor() {
    }

    /**
     * Holder idiom: JVM class initialization creates the single instance once, the first time
     * getInstance touches this class.
     */
    private static class InnerHolder {
        private static ImageRetryInterceptor mInstance = new ImageRetryInterceptor();
    }


    @NonNull
    public static ImageRetryInterceptor getInstance() {
        return InnerHolder.mInstance;
    }

    /**
     * The config is assigned first because the timeout getters below read it. Each call builds
     * fresh main and backup clients so that new timeouts take effect. Both clients share one
     * dispatcher, whose unbounded thread pool lets idle threads die after 15 s, and one pool that
     * keeps at most 5 idle connections for 15 s. A null config gives both clients 3000 ms
     * timeouts.
     */
    public void setRetryConfig(@Nullable RetryConfig retryConfig) {

        this.retryConfig = retryConfig;

        int maxIdleConnections = 5;
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 15L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), Util.threadFactory("ImageRetry Dispatcher", false));
        ConnectionPool connectionPool = new ConnectionPool(maxIdleConnections, 15, TimeUnit.SECONDS);
        Dispatcher dispatcher = new Dispatcher(executorService);

        this.mainOkHttpClient = OkhttpClientForImage
                .getOkHttpClientForImageBuilder()
                .connectTimeout(getMainHostConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getMainHostReadTimeout(), TimeUnit.MILLISECONDS)
                .dispatcher(dispatcher)
                .connectionPool(connectionPool)
                .build();

        this.backupOkHttpClient = OkhttpClientForImage
                .getOkHttpClientForImageBuilder()
                .connectTimeout(getBackupHostConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getBackupHostReadTimeout(), TimeUnit.MILLISECONDS)
                .dispatcher(dispatcher)
                .connectionPool(connectionPool)
                .build();
    }

    @Nullable
    public List<String> getBackupHosts(@Nullable String originHost, @Nullable RetryConfig retryConfig) {
        List<String> backupHosts = null;
        if (!TextUtils.isEmpty(originHost)) {
            backupHosts = backupHostMaps.get(originHost);
            if (backupHosts != null) {
                return backupHosts;
            } else {
                if (retryConfig != null) {
                    backupHosts = retryConfig.getRetryBackupHosts(originHost);
                    if (backupHosts != null) {
                        backupHostMaps.put(originHost, backupHosts);
                    }
                }
            }
        }

        return backupHosts;
    }

    @Nullable
    public String getMasterHost(@Nullable String originHost, @Nullable RetryConfig retryConfig){
        String masterHost = null;
        if (!TextUtils.isEmpty(originHost)) {
            masterHost = masterHostMaps.get(originHost);
            if (!TextUtils.isEmpty(masterHost)) {
                return masterHost;
            } else {
                if (retryConfig != null) {
                    masterHost = retryConfig.getMasterHost(originHost);
                    if (masterHost != null) {
                        masterHostMaps.put(originHost, masterHost);
                    }
                }
            }
        }

        return masterHost;
    }

    /**
     * Resolution order: a non-default mConnectTimeOut wins; otherwise picbackupHostTimeout times
     * 1000 when it is positive (5 gives 5000 ms); otherwise 3000 ms.
     */
    public int getBackupHostConnectTimeout() {
        if (mConnectTimeOut != DEFAULT_TIME_OUT) return mConnectTimeOut;

        int timeoutMs = DEFAULT_TIME_OUT;
        if (retryConfig == null) {
            timeoutMs = DEFAULT_TIME_OUT;
        } else {
            if (retryConfig.picbackupHostTimeout > 0) {
                timeoutMs = retryConfig.picbackupHostTimeout * 1000;
            } else {
                timeoutMs = DEFAULT_TIME_OUT;
            }
        }
        return timeoutMs;
    }

    /**
     * Reads the same backup value from the config as the connect getter, so connect and read
     * timeouts match unless mReadTimeOut is set.
     */
    public int getBackupHostReadTimeout() {

        if (mReadTimeOut != DEFAULT_TIME_OUT) return mReadTimeOut;

        int timeoutMs = DEFAULT_TIME_OUT;
        if (retryConfig == null) {
            timeoutMs = DEFAULT_TIME_OUT;
        } else {
            if (retryConfig.picbackupHostTimeout > 0) {
                timeoutMs = retryConfig.picbackupHostTimeout * 1000;
            } else {
                timeoutMs = DEFAULT_TIME_OUT;
            }
        }
        return timeoutMs;
    }

    /**
     * Same resolution using picmainHostTimeout; for example, 0 or a negative value falls back to
     * 3000 ms.
     */
    public int getMainHostConnectTimeout() {

        if (mConnectTimeOut != DEFAULT_TIME_OUT) return mConnectTimeOut;

        int timeoutMs = DEFAULT_TIME_OUT;
        if (retryConfig == null) {
            timeoutMs = DEFAULT_TIME_OUT;
        } else {
            if (retryConfig.picmainHostTimeout > 0) {
                timeoutMs = retryConfig.picmainHostTimeout * 1000;
            } else {
                timeoutMs = DEFAULT_TIME_OUT;
            }
        }
        return timeoutMs;
    }

    public int getMainHostReadTimeout() {
        if (mReadTimeOut != DEFAULT_TIME_OUT) return mReadTimeOut;

        int timeoutMs = DEFAULT_TIME_OUT;
        if (retryConfig == null) {
            timeoutMs = DEFAULT_TIME_OUT;
        } else {
            if (retryConfig.picmainHostTimeout > 0) {
                timeoutMs = retryConfig.picmainHostTimeout * 1000;
            } else {
                timeoutMs = DEFAULT_TIME_OUT;
            }
        }
        return timeoutMs;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        Request originRequest = chain.request();
        HttpUrl originHttpUrl = originRequest.url();
        if (originHttpUrl != null) {
            if (retryConfig != null && retryConfig.isRetryHostEnable()) {
                String originHost = originHttpUrl.scheme() + JOIN + originHttpUrl.host();
                List<String> backupHosts = getBackupHosts(originHost, retryConfig);
                String masterHost = getMasterHost(originHost, retryConfig);

                boolean success = false;
                String host = null, scheme = null;
                URL url;
                // The full original URL keys the retry counter, so calls still in flight for the
                // same URL share progress through the backup list.
                String originURL = originHttpUrl.url().toString();
                IOException exception = null;

                Request reqst = originRequest;
                // Only the scheme and host are replaced by the master's; port, path and query are
                // kept. new URL throws MalformedURLException, an IOException, outside the try
                // block below, so a master written without a scheme fails the call directly.
                if (!TextUtils.isEmpty(masterHost)) {
                    url = new URL(masterHost);
                    host = url.getHost();
                    scheme = url.getProtocol();
                    HttpUrl newhttpUrl = originRequest.url().newBuilder().scheme(scheme).host(host).build();
                    reqst = originRequest.newBuilder().url(newhttpUrl).build();
                }

                try {

                    // Without a master, the request continues down the normal chain. With one, it
                    // goes out on the dedicated main client, bypassing the rest of the chain,
                    // unless that client has not been built yet.
                    if (TextUtils.isEmpty(masterHost)) {
                        response = chain.proceed(reqst);
                    } else {
                        if (mainOkHttpClient != null) {
                            response = mainOkHttpClient.newCall(reqst).execute();
                        } else {
                            response = chain.proceed(reqst);
                        }
                    }
                    // Any non-2xx status counts as a failure and triggers the backups, but the
                    // response is kept so it can be returned when no backup is tried.
                    success = response.isSuccessful();
                } catch (Throwable throwable) {

                    //其它拦截器出错时在这里捕获异常，以便继续尝试备份域名
                    success = false;
                    // Other throwables are wrapped so that the method can still rethrow a checked
                    // IOException at the end.
                    if (throwable instanceof IOException) {
                        exception = (IOException) throwable;
                    } else {
                        String errMsg = throwable == null ? "chang masterhost or origin request unkown error" : throwable.toString();
                        exception = new IOException(errMsg);
                    }
                }

                //只有在backupOkHttpClient不为null，并且该请求需要重试域名时才拿列表
                if (backupOkHttpClient != null && !success && backupHosts != null && !backupHosts.isEmpty()) {
                    // total is the number of backups. count resumes from any progress cached for
                    // this URL by another in-flight call, so backups that call has already taken
                    // are skipped.
                    int total = backupHosts.size();

                    int count = 0;
                    Integer curretCount = retryURLCountCache.get(originURL);
                    if (curretCount != null) {
                        count = curretCount.intValue();
                    }

                    //可进行重试域名时，先进行间隔睡眠
                    try {
                        // Pauses for picretryInterval seconds before the loop. Together with the
                        // pause inside the loop, an interval of 1 s means 2 s before the first
                        // backup and 1 s before each later one. An interrupt only cuts a pause
                        // short and is not restored.
                        long sleepTime = retryConfig.getRetryIntervalTime();
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Ends at the first successful response or after the last backup. count >= 0
                    // keeps a negative cached value from being used as an index.
                    while (!success && count < total && count >= 0) {
                        // The index is claimed and the incremented count is stored before the
                        // attempt, so the counter advances even when the backup is empty or fails.
                        // For example, with three backups and a cached count of 1, indexes 1 and 2
                        // are tried.
                        int realIndex = count++;
                        this.retryURLCountCache.put(originURL, count);

                        if (realIndex >= 0 && realIndex < total) {
                            String backupHost = backupHosts.get(realIndex);
                            // An empty backup entry is skipped with no request and no pause.
                            if (!TextUtils.isEmpty(backupHost)) {
                                url = new URL(backupHost);
                                host = url.getHost();
                                scheme = url.getProtocol();
                                HttpUrl newhttpUrl = originRequest.url().newBuilder().scheme(scheme).host(host).build();
                                reqst = originRequest.newBuilder().url(newhttpUrl).build();

                                try {
                                    long sleepTime = retryConfig.getRetryIntervalTime();
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // The failed response before this one is released first.
                                    Util.closeQuietly(response);
                                    response = backupOkHttpClient.newCall(reqst).execute();
                                    success = response.isSuccessful();
                                    // Any response, even an unsuccessful one, clears the earlier
                                    // exception, so the method returns that response instead of
                                    // throwing.
                                    exception = null;
                                } catch (Throwable throwable) {
                                    success = false;
                                    if (throwable instanceof IOException) {
                                        exception = (IOException) throwable;
                                    } else {
                                        String errMsg = throwable == null ? "backupOkHttpClient.newCall unkown error" : throwable.toString();
                                        exception = new IOException(errMsg);
                                    }
                                }
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(originURL)) {
                    //无论结果如何，请求结束后都清除该地址的重试计数
                    retryURLCountCache.remove(originURL);

                }

                // Reached only when the last attempt threw. If the master attempt threw and no
                // backups were available, that exception surfaces here.
                if (exception != null) {
                    throw exception;
                }

            } else {
                // With no config or retry disabled, the request passes through untouched. Any
                // throwable from downstream, IOExceptions included, is replaced by a new
                // IOException that keeps only its toString text.
                try {
                    response = chain.proceed(originRequest);
                } catch (Throwable throwable) {
                    String errMsg = throwable == null ? "origin request chain.proceed unkown error" : throwable.toString();
                    throw new IOException(errMsg);
                }
            }
        } else {
            // The same passthrough and rewrapping as when retry is disabled.
            try {
                response = chain.proceed(originRequest);
            } catch (Throwable throwable) {
                String errMsg = throwable == null ? "origin request chain.proceed unkown error" : throwable.toString();
                throw new IOException(errMsg);
            }
        }

        return response;
    }

}
