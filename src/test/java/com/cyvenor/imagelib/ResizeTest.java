/*
 * Checks how images are resized: a fixed Dimension shrinks the decode, the zoom policy fits an
 * image into a box and rewrites the view's layout params, WRAP_CONTENT views take the image size
 * plus padding, and each branch of ZoomPolicy.obtainZoomedResizeOptions runs on a 100x50 local
 * png.
 */
package com.cyvenor.imagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.view.ViewGroup;

import com.cyvenor.imagelib.transformations.ZoomPolicy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import org.junit.Test;

public class ResizeTest extends FrescoTestBase {

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * A zoom config with the given box and priority and with auto zoom of the target view turned
     * on.
     */
    private static ZoomPolicy.ZoomPolicyConfig zoom(Dimension box, ZoomPolicy.ZoomPriority priority) {
        ZoomPolicy.ZoomPolicyConfig zoom = new ZoomPolicy.ZoomPolicyConfig();
        zoom.originDimension = box;
        zoom.mZoomPriority = priority;
        zoom.isAutoZoomTargetView = true;
        return zoom;
    }

    @Test
    public void dimensionDecodesSmaller() throws Exception {
        Result result = new Result();
        // Dimension(10, 5) keeps the 40x20 image's 2:1 ratio, so the decode is exactly 10x5.
        ImageLoader.loadStringRes(view(40, 20), serve("/a.png", png(40, 20)),
                new ImageConfig.Builder().setDimension(new Dimension(10, 5)).build(), result);
        await(result::done);
        assertEquals(10, result.info.getWidth());
        assertEquals(5, result.info.getHeight());
    }

    @Test
    public void zoomPolicyFitsALocalFileInItsBox() throws Exception {
        SimpleDraweeView view = view(WRAP, WRAP);
        ImageConfig.Builder builder = new ImageConfig.Builder();
        // The 100x50 image fits the 40x30 box at the smaller scale, min(40 / 100, 30 / 50) = 0.4,
        // which gives 40x20, and the view's layout params are set to that.
        builder.setZoomPolicyConfig(zoom(new Dimension(40, 30), ZoomPolicy.ZoomPriority.NOT_SPECIFIED));
        Result result = new Result();
        ImageLoader.loadFile(view, localPng(100, 50), builder.build(), result);
        await(result::done);
        assertEquals(1, result.successes);
        assertEquals(40, view.getLayoutParams().width);
        assertEquals(20, view.getLayoutParams().height);
    }

    @Test
    public void wrapContentViewTakesTheImageSize() throws Exception {
        SimpleDraweeView view = view(WRAP, WRAP);
        // The padding counts in the view's size: 40 + 8 + 8 = 56 wide and 20 + 8 + 8 = 36 high.
        view.setPadding(8, 8, 8, 8);
        Result result = new Result();
        ImageLoader.loadStringRes(view, serve("/a.png", png(40, 20)), null, result);
        await(result::done);
        assertEquals(56, view.getLayoutParams().width);
        assertEquals(36, view.getLayoutParams().height);
    }

    @Test
    public void zoomPriorityAndLayoutParamsBranches() throws Exception {
        Uri uri = Uri.fromFile(localPng(100, 50));
        SimpleDraweeView view = view(WRAP, WRAP);
        // WIDTH_FIRST takes the box width, 40, and the height from the image's ratio, 40 * 50 /
        // 100 = 20.
        ResizeOptions widthFirst = ZoomPolicy.obtainZoomedResizeOptions(view, uri,
                zoom(new Dimension(40, 30), ZoomPolicy.ZoomPriority.WIDTH_FIRST));
        assertEquals(40, widthFirst.width);
        assertEquals(20, widthFirst.height);
        // HEIGHT_FIRST takes the box height, 30, so the width is 30 * 100 / 50 = 60, wider than
        // the box.
        ResizeOptions heightFirst = ZoomPolicy.obtainZoomedResizeOptions(view, uri,
                zoom(new Dimension(40, 30), ZoomPolicy.ZoomPriority.HEIGHT_FIRST));
        assertEquals(60, heightFirst.width);
        assertEquals(30, heightFirst.height);
        // no box: the view's own width, and the height from the image's ratio
        view.setLayoutParams(new ViewGroup.LayoutParams(50, WRAP));
        ResizeOptions fromLayout = ZoomPolicy.obtainZoomedResizeOptions(view, uri, zoom(null, null));
        // 50 * 50 / 100 = 25, and the view's layout height is rewritten to match.
        assertEquals(25, fromLayout.height);
        assertEquals(25, view.getLayoutParams().height);
        // neither: the image's own size
        view.setLayoutParams(new ViewGroup.LayoutParams(WRAP, WRAP));
        assertEquals(100, ZoomPolicy.obtainZoomedResizeOptions(view, uri, zoom(null, null)).width);
        // no layout params at all: the image's own size too
        SimpleDraweeView noParams = new SimpleDraweeView(activity);
        assertEquals(50, ZoomPolicy.obtainZoomedResizeOptions(noParams, uri, zoom(null, null)).height);
        // The view is given new layout params with the image's width.
        assertEquals(100, noParams.getLayoutParams().width);
        // both fixed and no priority: the view keeps its size
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 30));
        assertEquals(30, ZoomPolicy.obtainZoomedResizeOptions(view, uri, zoom(null, null)).height);
        assertEquals(40, view.getLayoutParams().width);
        // one side given: the other from the image's ratio; none and no auto zoom: no resize
        assertEquals(20, ZoomPolicy.obtainZoomedResizeOptions(view, uri, zoom(new Dimension(40, 0), null)).height);
        // A default config has no box and auto zoom off, so no resize options are made.
        assertNull(ZoomPolicy.obtainZoomedResizeOptions(view, uri, new ZoomPolicy.ZoomPolicyConfig()));
    }
}
