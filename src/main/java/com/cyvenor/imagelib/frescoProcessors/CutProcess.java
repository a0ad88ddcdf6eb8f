package com.cyvenor.imagelib.frescoProcessors;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * 图片裁剪处理器
 */

public class CutProcess extends BasePostprocessor {

    private CutPositon mCutPositon;

    /**
     * 裁剪位置信息
     */
    public static class CutPositon {
        //距离左端比例(0~1)
        private float x;
        //距离顶部比例(0~1)
        private float y;
        //宽度比例(0~1)
        private float width;
        //高度比例(0~1)
        private float height;

        /**
         * 构造函数
         * @param x 距离左端比例(0~1)
         * @param y 距离顶部比例(0~1)
         * @param width 宽度比例(0~1)
         * @param height 高度比例(0~1)
         */
        public CutPositon(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public CutProcess(CutPositon cutPositon) {
        super();
        this.mCutPositon = cutPositon;
    }


    @Override
    public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
        // Ratios scale the source size. On a 400x300 bitmap with x=0.25, y=0.5, width=0.5 and
        // height=0.8, the crop starts at (100,150) and is 200x240. Because 150+240 exceeds 300,
        // beginy moves up to 60.
        int bitmapWidth = sourceBitmap.getWidth();
        int bitmapHeight = sourceBitmap.getHeight();
        int beginx = (int) (mCutPositon.x * bitmapWidth);
        int beginy = (int) (mCutPositon.y * bitmapHeight);
        int width = (int) (mCutPositon.width * bitmapWidth);
        int height = (int) (mCutPositon.height * bitmapHeight);
        // Each range is kept inside the bitmap, the horizontal one like the vertical one.
        if (width > bitmapWidth) {
            width = bitmapWidth;
        }
        if (beginx + width > bitmapWidth) {
            beginx = bitmapWidth - width;
        }
        if (beginx < 0) beginx = 0;
        if (height > bitmapHeight) {
            height = bitmapHeight;
        }
        if (beginy + height > bitmapHeight) {
            beginy = bitmapHeight - height;
        }
        // Reached only when the y ratio is negative, since height is already capped at bitmapHeight.
        if (beginy < 0) beginy = 0;
        return bitmapFactory.createBitmap(sourceBitmap, beginx, beginy, width, height);
    }
}
