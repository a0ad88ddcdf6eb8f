/*
 * Checks image effects from end to end. Most tests load a served 40x20 png, red on the left and
 * blue on the right, through ImageLoader with one effect set, wait for the callback, and then draw
 * the view to read its pixels or check its hierarchy. The last two tests run CutProcess and
 * FastBlur directly on bitmaps built in memory.
 */
package com.cyvenor.imagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyvenor.imagelib.frescoProcessors.CutProcess;
import com.cyvenor.imagelib.transformations.internal.FastBlur;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;

import org.junit.Test;

public class EffectsTest extends FrescoTestBase {

    /**
     * FIT_XY maps the 40x20 image onto the 40x20 view one to one, so column 19 is the last red
     * column and column 20 the first blue one.
     */
    private Bitmap loadAndDraw(ImageConfig.Builder builder) throws Exception {
        SimpleDraweeView view = view(40, 20);
        Result result = new Result();
        ImageLoader.loadStringRes(view, serve("/a.png", png(40, 20)), builder.setCropType(ImageConfig.FIT_XY).build(), result);
        await(result::done);
        return draw(view, 40, 20);
    }

    /**
     * The two halves are pure red and pure blue, so a pixel has both channels only where a blur
     * has blended them.
     */
    private static boolean mixed(int color) {
        return Color.red(color) > 0 && Color.blue(color) > 0;
    }

    @Test
    public void grayscaleMakesRedGreenAndBlueEqual() throws Exception {
        // (5, 10) lies in the red half; the check for nonzero red keeps a black pixel from passing
        // the two equalities.
        int pixel = loadAndDraw(new ImageConfig.Builder().setGrayScale(true)).getPixel(5, 10);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
        assertTrue(Color.red(pixel) > 0);
    }

    @Test
    public void blurMixesTheColoursAtAnEdge() throws Exception {
        // With radius 4, the window of each edge column reaches across the edge, so both sides
        // take in the other colour.
        Bitmap drawn = loadAndDraw(new ImageConfig.Builder().setBlur(true).setBlurRadius(4));
        assertTrue(mixed(drawn.getPixel(19, 10)));
        assertTrue(mixed(drawn.getPixel(20, 10)));
    }

    @Test
    public void rotateAndCutChangeTheImageSize() throws Exception {
        Result rotated = new Result();
        Result cut = new Result();
        // Rotating by 90 degrees swaps the reported size to 20x40; the cut's third and fourth
        // fractions scale width and height, so 0.5 * 40 = 20 and 0.8 * 20 = 16.
        ImageLoader.loadStringRes(view(40, 20), serve("/a.png", png(40, 20)),
                new ImageConfig.Builder().setRotate(true).setRotateDegree(90).build(), rotated);
        ImageLoader.loadStringRes(view(40, 20), serve("/b.png", png(40, 20)), new ImageConfig.Builder().setIsCut(true)
                .setCutPosition(new CutProcess.CutPositon(0.25f, 0.5f, 0.5f, 0.8f)).build(), cut);
        // The two loads run at the same time, and the wait ends only when both callbacks have
        // come.
        await(() -> rotated.done() && cut.done());
        assertEquals(20, rotated.info.getWidth());
        assertEquals(40, rotated.info.getHeight());
        assertEquals(20, cut.info.getWidth());
        assertEquals(16, cut.info.getHeight());
    }

    @Test
    public void roundingCircleAndFadeSetTheHierarchy() throws Exception {
        // An array, so the anonymous postprocessor can set a flag that the test reads.
        boolean[] processed = new boolean[1];
        String url = serve("/a.png", png(40, 20));
        SimpleDraweeView rounded = view(40, 20);
        SimpleDraweeView avatar = view(40, 20);
        SimpleDraweeView customAvatar = view(40, 20);
        SimpleDraweeView faded = view(40, 20);
        ImageLoader.loadStringRes(rounded, url, new ImageConfig.Builder().setRoundedCorners(true).build(), null);
        ImageLoader.loadAvatar(avatar, url, android.R.drawable.star_big_on);
        ImageLoader.loadAvatar(customAvatar, url, android.R.drawable.star_big_on, new BasePostprocessor() {
            @Override
            public void process(Bitmap bitmap) {
                processed[0] = true;
            }
        });
        ImageLoader.loadImageWithFade(faded, url, android.R.drawable.star_big_on);
        // These checks run straight after the load calls with no wait, so the rounding, circle and
        // fade settings are on the hierarchy as soon as loading starts.
        assertEquals(10f, rounded.getHierarchy().getRoundingParams().getCornersRadii()[0], 0f);
        assertTrue(avatar.getHierarchy().getRoundingParams().getRoundAsCircle());
        assertTrue(customAvatar.getHierarchy().getRoundingParams().getRoundAsCircle());
        assertEquals(300, faded.getHierarchy().getFadeDuration());
        // The postprocessor given to loadAvatar runs only after an image has decoded, which is why
        // the test waits.
        await(() -> processed[0]);
    }

    @Test
    public void loadBlurImageBlursPlainOrTheDefault() throws Exception {
        SimpleDraweeView blurred = view(40, 20);
        SimpleDraweeView plain = view(40, 20);
        SimpleDraweeView fallback = view(40, 20);
        String url = serve("/a.png", png(40, 20));
        ImageLoader.loadBlurImage(blurred, url, 4, android.R.drawable.star_big_on);
        ImageLoader.loadBlurImage(plain, url, 0, android.R.drawable.star_big_on);
        // An empty url still ends with an image on the view, and no request reaches the server.
        ImageLoader.loadBlurImage(fallback, "", 4, android.R.drawable.star_big_on);
        await(() -> blurred.getHierarchy().hasImage() && plain.getHierarchy().hasImage()
                && fallback.getHierarchy().hasImage());
        // Radius 4 blends the edge at column 20; radius 0 leaves that column pure blue.
        assertTrue(mixed(draw(blurred, 40, 20).getPixel(20, 10)));
        assertEquals(BLUE, draw(plain, 40, 20).getPixel(20, 10));
        // Three loads make one request: the two loads of the same url make one between them, and
        // the empty url makes none.
        assertEquals(1, server.getRequestCount());
    }

    /**
     * Runs CutProcess outside the pipeline with Fresco's platform bitmap factory and takes the
     * bitmap from the reference it returns.
     */
    private static Bitmap cut(Bitmap source, CutProcess.CutPositon position) {
        return new CutProcess(position)
                .process(source, Fresco.getImagePipelineFactory().getPlatformBitmapFactory()).get();
    }

    @Test
    public void cutKeepsTheCropInsideTheImage() {
        // top half red, bottom half blue
        int[] colors = new int[10 * 20];
        for (int i = 0; i < colors.length; i++) {
            // A 10x20 image holds 10 pixels per row, so the first 100 entries are rows 0 to 9.
            colors[i] = i < colors.length / 2 ? RED : BLUE;
        }
        Bitmap source = Bitmap.createBitmap(colors, 10, 20, Bitmap.Config.ARGB_8888);
        // A height fraction of 0.5 gives 10 rows; this crop ends at the bottom edge, so its top
        // row is the first blue row.
        Bitmap movedUp = cut(source, new CutProcess.CutPositon(0, 0.75f, 1, 0.5f));
        assertEquals(10, movedUp.getHeight());
        assertEquals(BLUE, movedUp.getPixel(0, 0));
        // A height fraction of 2 asks for 40 rows; the crop is held to the image's 20 rows, so it
        // starts on the top red row.
        Bitmap capped = cut(source, new CutProcess.CutPositon(0, 0.5f, 1, 2));
        assertEquals(20, capped.getHeight());
        assertEquals(RED, capped.getPixel(0, 0));
        // A width fraction of 0.5 gives 5 of the 10 columns even with the first fraction at 0.75.
        assertEquals(5, cut(source, new CutProcess.CutPositon(0.75f, 0, 0.5f, 1)).getWidth());
    }

    @Test
    public void fastBlurKeepsAUniformImageAndMixesAnEdge() {
        Bitmap uniform = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        uniform.eraseColor(RED);
        // Every window over a single-colour image averages to that colour, so blurring in place
        // leaves the image red.
        assertEquals(RED, FastBlur.blur(uniform, 3, true).getPixel(4, 4));

        Bitmap edge = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        edge.eraseColor(RED);
        // One blue pixel at (4, 0); with radius 2 the row pass spreads it to (3, 0) and the column
        // pass spreads it to (4, 1).
        edge.setPixel(4, 0, BLUE);
        Bitmap blurred = FastBlur.blur(edge, 2, false);
        assertTrue(mixed(blurred.getPixel(4, 1)));
        assertTrue(mixed(blurred.getPixel(3, 0)));
        // canReuseInBitmap was false, so the blur went to a copy and the source pixel is still
        // blue.
        assertEquals(BLUE, edge.getPixel(4, 0));
    }
}
