/*
 * Checks ImageLoader's loading entry points against the test server: a setup that survives a
 * second init, loads from urls, files, resources, uris and gifs reported through Result, memory
 * and disk cache effects, null inputs, the bitmap callback, and copying ImageConfig through
 * parseBuilder.
 */
package com.cyvenor.imagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.cyvenor.imagelib.callbacks.BitmapCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ImageLoaderTest extends FrescoTestBase {

    @Test
    public void laterInitKeepsTheFirstSetup() {
        ImagePipelineFactory first = Fresco.getImagePipelineFactory();
        // A second init in the same process leaves the pipeline factory from setUpHost in place.
        ImageLoader.init(RuntimeEnvironment.getApplication());
        assertSame(first, Fresco.getImagePipelineFactory());
    }

    @Test
    public void loadStringResReportsTheLoadedImage() throws Exception {
        Result result = new Result();
        Result uncached = new Result();
        String url = serve("/a.png", png(40, 20));
        String skipped = serve("/b.png", png(40, 20));
        // A null config still loads and reports; the second load differs only in skipping the
        // memory cache.
        ImageLoader.loadStringRes(view(40, 20), url, null, result);
        ImageLoader.loadStringRes(view(40, 20), skipped,
                new ImageConfig.Builder().setSkipMemoryCache(true).build(), uncached);
        await(() -> result.done() && uncached.done());
        assertEquals(1, result.successes);
        assertEquals(40, result.info.getWidth());
        assertEquals(20, result.info.getHeight());
        // The memory cache is looked up by the url's Uri, and only the load without
        // setSkipMemoryCache left its bitmap there.
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url)));
        assertFalse(Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(skipped)));
    }

    @Test
    public void failedRequestReportsAnError() throws Exception {
        Result result = new Result();
        // Nothing is served at this path, so the server answers 404 and onError runs once.
        ImageLoader.loadStringRes(view(40, 20), url("/missing.png"), ImageLoader.defaultConfig, result);
        await(result::done);
        assertEquals(1, result.errors);
    }

    @Test
    public void nullUrlLeavesThePlaceholder() throws Exception {
        SimpleDraweeView view = view(40, 20);
        // A null url gives no callback to wait for, so the test idles for about 200 ms and then
        // checks that the placeholder stayed and that no request was made.
        ImageLoader.loadImage(view, null, android.R.drawable.star_big_on);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(view.getHierarchy().hasPlaceholderImage());
        assertFalse(view.getHierarchy().hasImage());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void otherSourcesLoad() throws Exception {
        // A 30x10 png written into the app's cache dir.
        File file = localPng(30, 10);
        Result fromFile = new Result();
        Result fromResId = new Result();
        Result fromUri = new Result();
        Result fromGif = new Result();
        ImageLoader.loadFile(view(30, 10), file, null, fromFile);
        // The resource's size depends on the platform's drawable, so only a positive width is
        // checked.
        ImageLoader.loadResId(view(30, 10), android.R.drawable.star_big_on, null, fromResId);
        ImageLoader.loadUri(view(30, 10), Uri.parse(serve("/b.png", png(30, 10))), null, fromUri);
        // A 16x8 gif made by ImageIO; its reported width shows that the gif load decoded it.
        ImageLoader.loadGif(view(30, 10), serve("/c.gif", image("gif", 16, 8, RED, BLUE)), null, fromGif);
        await(() -> fromFile.done() && fromResId.done() && fromUri.done() && fromGif.done());
        assertEquals(30, fromFile.info.getWidth());
        assertTrue(fromResId.info.getWidth() > 0);
        assertEquals(30, fromUri.info.getWidth());
        assertEquals(16, fromGif.info.getWidth());
    }

    @Test
    public void loadBitmapWithFrescoGivesTheBitmap() throws Exception {
        // Arrays, so the anonymous callback can store results that the test reads.
        int[] size = new int[2];
        int[] errors = new int[1];
        BitmapCallback callback = new BitmapCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                size[0] = bitmap.getWidth();
                size[1] = bitmap.getHeight();
            }

            @Override
            public void onError() {
                errors[0]++;
            }
        };
        ImageLoader.loadBitmapWithFresco(activity, serve("/a.png", png(40, 20)), callback);
        await(() -> size[0] > 0);
        assertEquals(20, size[1]);
        // This is checked with no wait, so the error for a null url is reported during the call
        // itself.
        ImageLoader.loadBitmapWithFresco(activity, null, callback);
        assertEquals(1, errors[0]);
    }

    @Test
    public void diskCacheSizeGrowsAfterANetworkLoad() throws Exception {
        // The size before the load; the wait then polls until the network load has written to the
        // disk cache.
        long before = ImageLoader.getDiskCacheSize(activity);
        ImageLoader.loadImage(view(40, 20), serve("/a.png", png(40, 20)));
        await(() -> ImageLoader.getDiskCacheSize(activity) > before);
    }

    @Test
    public void parseBuilderCopiesAndLeavesTheSource() {
        ImageConfig source = new ImageConfig.Builder().setDefaultImage(7).setGrayScale(true)
                .setDimension(new Dimension(10, 5)).setCropType(ImageConfig.FIT_XY).build();
        // parseBuilder gives a builder holding every setting of the source, and changing that
        // builder leaves the source as it was.
        ImageConfig copy = ImageConfig.parseBuilder(source).build();
        assertEquals(Integer.valueOf(7), copy.getDefaultImage());
        assertTrue(copy.isGrayScale());
        assertEquals(10, copy.getDimension().getWidth());
        assertEquals(ImageConfig.FIT_XY, copy.getCropType());
        ImageConfig changed = ImageConfig.parseBuilder(source).setGrayScale(false).setBlur(true).build();
        assertTrue(changed.isBlur());
        assertTrue(source.isGrayScale());
        assertFalse(source.isBlur());
    }
}
