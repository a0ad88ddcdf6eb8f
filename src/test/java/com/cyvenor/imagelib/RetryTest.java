/*
 * Checks the retry path of image requests. A RetryConfig maps an origin host to a master host and
 * backup hosts, ImageLoader.setRetryConfig hands it to the interceptor singleton, and a failed
 * request moves on through those hosts. Also checks RetryConfig's lookups and how its timeouts
 * become milliseconds.
 */
package com.cyvenor.imagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvenor.imagelib.retry.RetryConfig;
import com.cyvenor.imagelib.retry.interceptor.ImageRetryInterceptor;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class RetryTest extends FrescoTestBase {

    /**
     * The interceptor singleton holds the config for the whole process, so it is cleared here to
     * keep retries out of later tests.
     */
    @After
    public void turnRetryOff() {
        ImageLoader.setRetryConfig(null);
    }

    /**
     * picretryonoff 1 turns retries on, picretryInterval 0 removes any wait between tries, and one
     * entry maps host to its master and backups.
     */
    private static RetryConfig config(String host, String master, String... backups) {
        RetryConfig config = new RetryConfig();
        config.picretryonoff = 1;
        config.picretryInterval = 0;
        RetryConfig.Entry entry = new RetryConfig.Entry();
        entry.host = host;
        entry.master = master;
        entry.backup.addAll(Arrays.asList(backups));
        config.retryHosts.add(entry);
        return config;
    }

    @Test
    public void failedMasterFallsBackToTheBackupHost() throws Exception {
        byte[] image = png(40, 20);
        List<String> hosts = new CopyOnWriteArrayList<>();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The Host header without its port, followed by the request's index on its
                // connection.
                String host = request.getHeader("Host").split(":")[0];
                hosts.add(host + " " + request.getSequenceNumber());
                return host.equals("127.0.0.2") ? new MockResponse().setResponseCode(503).setBody("busy")
                        : new MockResponse().setBody(new Buffer().write(image));
            }
        });
        // the origin host is never asked: its requests go to the master, then to each backup; a
        // failed response is closed, so the next host on its connection reuses it
        ImageLoader.setRetryConfig(config("http://origin.invalid", "http://127.0.0.2", "http://127.0.0.2", "http://localhost"));
        Result result = new Result();
        // Only the host is swapped: the port stays the server's, which is how the retried requests
        // reach it.
        ImageLoader.loadStringRes(view(40, 20), "http://origin.invalid:" + server.getPort() + "/a.png", null, result);
        await(result::done);
        assertEquals(1, result.successes);
        // Three requests: the master, then the first backup reusing the master's connection (index
        // 1), then localhost on a new connection.
        assertEquals(Arrays.asList("127.0.0.2 0", "127.0.0.2 1", "localhost 0"), hosts);
    }

    @Test
    public void retryConfigFindsBackupsAndMasters() {
        RetryConfig config = config("http://a", "http://m", "http://b1", "http://b2");
        List<String> backups = Arrays.asList("http://b1", "http://b2");
        // The backups are found from the origin host and from its master alike.
        assertEquals(backups, config.getRetryBackupHosts("http://a"));
        assertEquals(backups, config.getRetryBackupHosts("http://m"));
        // The most retries equals the number of backups, here 2.
        assertEquals(2, config.getMaxRetryCount("http://a"));
        assertEquals("http://m", config.getMasterHost("http://a"));
        // A master has no master of its own.
        assertNull(config.getMasterHost("http://m"));
        assertTrue(config.getRetryBackupHosts("http://other").isEmpty());

        // With retries switched off, every lookup gives nothing: an empty list, null or 0.
        config.picretryonoff = 0;
        assertFalse(config.isRetryHostEnable());
        assertTrue(config.getRetryBackupHosts("http://a").isEmpty());
        assertNull(config.getMasterHost("http://a"));
        assertEquals(0, config.getMaxRetryCount("http://a"));
    }

    @Test
    public void timeoutsAreTheConfigSecondsInMilliseconds() {
        RetryConfig config = config("http://a", "http://m");
        config.picmainHostTimeout = 5;
        // 5 s becomes 5000 ms for both the connect and read timeouts, and a backup timeout of 0
        // falls back to 3000 ms.
        config.picbackupHostTimeout = 0;
        ImageLoader.setRetryConfig(config);
        // The same singleton that the shared image client carries.
        ImageRetryInterceptor interceptor = ImageRetryInterceptor.getInstance();
        assertEquals(5000, interceptor.getMainHostConnectTimeout());
        assertEquals(5000, interceptor.getMainHostReadTimeout());
        assertEquals(3000, interceptor.getBackupHostConnectTimeout());
        assertEquals(3000, interceptor.getBackupHostReadTimeout());
        ImageLoader.setRetryConfig(null);
        // Clearing the config brings the main timeouts back to 3000 ms as well.
        assertEquals(3000, interceptor.getMainHostConnectTimeout());
    }
}
