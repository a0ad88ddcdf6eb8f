/*
 * Builds each test's host from scratch. Fresco's process-wide setup is reset and ImageLoader
 * initialised again; a MockWebServer answers from a map of paths to image bytes that serve fills;
 * an activity is built and its window made visible. Helpers then attach views to that window, pump
 * the main looper while background threads work, and draw a view's hierarchy into a bitmap. Result
 * records callbacks so tests can poll until a load ends.
 */
package com.cyvenor.imagelib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvenor.imagelib.callbacks.ExpandLoadingCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.soloader.SoLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The host part of the tests: Fresco set up anew for each test as an app's Application does it, an
 * activity whose window is visible, and a server on this machine serving the images each test makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FrescoTestBase {

    /**
     * Opaque ARGB values; png paints its left half RED and its right half BLUE.
     */
    protected static final int RED = 0xffff0000;
    protected static final int BLUE = 0xff0000ff;

    protected MockWebServer server;
    protected Activity activity;
    /**
     * serve fills this on the test thread, and the dispatcher reads it for every request.
     */
    private final Map<String, byte[]> images = new HashMap<>();

    @Before
    public void setUpHost() throws Exception {
        SoLoader.setInTestMode();
        // This has to run before init: a second init does not replace the setup, as
        // laterInitKeepsTheFirstSetup shows, so without the reset the previous test's pipeline
        // would stay.
        resetFresco();
        ImageLoader.init(RuntimeEnvironment.getApplication());
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] image = images.get(request.getPath());
                // A path that was never served gets 404, which failedRequestReportsAnError relies
                // on.
                return image == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(image));
            }
        });
        server.start(InetAddress.getByName("0.0.0.0"), 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Object viewRoot = activity.getWindow().getDecorView().getViewRootImpl();
        // ViewRootImpl is not public API, so dispatchAppVisibility is looked up and called by
        // reflection; idle then runs the messages now queued on the main looper.
        viewRoot.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(viewRoot, true);
        idle();
    }

    @After
    public void tearDownHost() throws IOException {
        server.shutdown();
    }

    /** Fresco keeps its setup for the whole process; each test starts it again on its own app. */
    protected static void resetFresco() throws ReflectiveOperationException {
        Fresco.shutDown();
        // The private flag is cleared by reflection so that the next ImageLoader.init sets Fresco
        // up again instead of keeping the old setup.
        Field initialized = Fresco.class.getDeclaredField("sIsInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    /** The url of an image that the server serves from now on. */
    protected String serve(String path, byte[] image) {
        images.put(path, image);
        return url(path);
    }

    protected String url(String path) {
        // Uses the port chosen when the server started, so it only works after setUpHost.
        return "http://localhost:" + server.getPort() + path;
    }

    /** An image whose left half is one colour and right half another, in an ImageIO format. */
    protected static byte[] image(String format, int width, int height, int left, int right) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns below width / 2 take left, so for width 40 that is columns 0 to 19; with
                // an odd width the middle column goes right.
                image.setRGB(x, y, x < width / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // format is an ImageIO writer name, such as the "png" and "gif" these tests use.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    protected static byte[] png(int width, int height) throws IOException {
        return image("png", width, height, RED, BLUE);
    }

    /** A png file on this device, in the app's cache dir. */
    protected File localPng(int width, int height) throws IOException {
        // The name never changes, so a second call in one test overwrites the first file.
        File file = new File(activity.getCacheDir(), "local.png");
        Files.write(file.toPath(), png(width, height));
        return file;
    }

    protected SimpleDraweeView view(int width, int height) {
        SimpleDraweeView view = new SimpleDraweeView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // width and height may be WRAP_CONTENT; the view joins the visible content view, and idle
        // then runs the posted layout passes.
        content.addView(view, new FrameLayout.LayoutParams(width, height));
        idle();
        return view;
    }

    protected static void idle() {
        // Moves the main looper's clock on 10 ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Idles the main looper while Fresco's and OkHttp's threads work, until done or 10 s. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, about 10 s: a real 10 ms sleep lets background threads work, then a
        // looper pass delivers what they posted to the main thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The condition is checked once more after the loop, so one that turned true in the last
        // round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static Bitmap draw(SimpleDraweeView view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = view.getHierarchy().getTopLevelDrawable();
        // The bounds are set to the bitmap's size because the top-level drawable's own bounds need
        // not match it.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Counts what a load reports. */
    protected static class Result implements ExpandLoadingCallback {
        int successes;
        int errors;
        ImageInfo info;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onSuccess(ImageInfo imageInfo) {
            // Only this overload stores the info, so a test that reads info needs ImageLoader to
            // call this one.
            info = imageInfo;
            successes++;
        }

        @Override
        public void onError() {
            errors++;
        }

        boolean done() {
            // Any callback ends the wait; tests then check successes or errors to see which one
            // came.
            return successes + errors > 0;
        }
    }
}
