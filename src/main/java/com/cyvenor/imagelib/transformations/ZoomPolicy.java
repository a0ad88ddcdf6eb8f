/*
 * Works out a Fresco resize size for an image and, for local files, reshapes the target view to
 * the image's proportions. It starts from the configured origin dimension and returns that early
 * for non-file URIs, empty paths or absent files. Otherwise it reads only the file's bounds and
 * sets the view's aspect ratio. With auto-zoom on, it fills an unknown side from the origin
 * dimension, the view's layout params or the image itself, uses the zoom priority when both sides
 * are known, and writes the result into the view's layout params.
 */
package com.cyvenor.imagelib.transformations;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.cyvenor.imagelib.Dimension;

import java.io.File;

public class ZoomPolicy {


    /**
     * Filled in by the caller and read directly by obtainZoomedResizeOptions; a null
     * originDimension or mZoomPriority just skips the steps that need it.
     */
    public static class ZoomPolicyConfig {
        public Dimension originDimension;
        public ZoomPriority mZoomPriority;
        //该配置在显示本地图片时有效
        public boolean isAutoZoomTargetView;
    }

    /**
     * Used only when both sides of the box are known: WIDTH_FIRST and HEIGHT_FIRST keep that side
     * and recompute the other from the image ratio, while NOT_SPECIFIED shrinks whichever side is
     * too large so the result fits inside the box.
     */
    public enum ZoomPriority {
        WIDTH_FIRST, HEIGHT_FIRST, NOT_SPECIFIED
    }

    /**
     * 本方法主要计算出ResizeOption和TargetView的LayoutParams属性
     * 如果zoomPolicyConfig不为空，在显示本地图片时，如果targetView的宽高都未知，则
     * 会根据图片的宽高比例，自动计算出targetView的真实宽高。
     *
     * @param targetImageView 展示图片的控件
     * @param imagePathUri    原始文件或url
     * @return Resize bean
     */
    @Nullable
    public static ResizeOptions obtainZoomedResizeOptions(@NonNull SimpleDraweeView targetImageView, @NonNull Uri imagePathUri, @NonNull ZoomPolicyConfig zoomPolicyConfig) {
        ResizeOptions resizeOptions = null;
        // The early returns hand back this value, which is null when originDimension is missing or
        // has a side that is not positive, as ResizeOptions takes none.
        if (null != zoomPolicyConfig && null != zoomPolicyConfig.originDimension
                && zoomPolicyConfig.originDimension.getWidth() > 0 && zoomPolicyConfig.originDimension.getHeight() > 0) {
            resizeOptions = new ResizeOptions(zoomPolicyConfig.originDimension.getWidth(), zoomPolicyConfig.originDimension.getHeight());
        }

        // Checked after the resize is built, so even these inputs get the origin-based size back.
        if (null == zoomPolicyConfig || null == imagePathUri || null == targetImageView) {
            return resizeOptions;
        }

        boolean isLocalFile = UriUtil.isLocalFileUri(imagePathUri);
        //考虑到本地文件不存在的状况，这里加一个判断,本地文件不存在，不在Zoom
        if (TextUtils.isEmpty(imagePathUri.getPath()) || !isLocalFile) {
            return resizeOptions;
        }
        File localFile = new File(imagePathUri.getPath());
        if (!localFile.exists()) {
            return resizeOptions;
        }

        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;//pre load image info
        BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);

        // Width over height, so a 1200x800 file gives 1.5; it is set on the view before any size
        // choice, so the proportion applies even with auto-zoom off.
        float aspectRatio = (float) options.outWidth / options.outHeight;
        targetImageView.setAspectRatio(aspectRatio);

        //use origin
        int targetScaledWidth = 0;
        int targetScaledHeight = 0;

        // A zero or negative side is copied here too and later counts as unknown.
        if (null != zoomPolicyConfig.originDimension) {
            targetScaledWidth = zoomPolicyConfig.originDimension.getWidth();
            targetScaledHeight = zoomPolicyConfig.originDimension.getHeight();
        }

        // When false, the layout params are left alone and the resize uses originDimension, or none
        // if it is missing.
        if (zoomPolicyConfig.isAutoZoomTargetView) {
            if (targetScaledWidth > 0 && targetScaledHeight > 0) {
                if (null != zoomPolicyConfig.mZoomPriority) {
                    if (zoomPolicyConfig.mZoomPriority == ZoomPriority.WIDTH_FIRST) {
                        // Example: origin 600x600 at ratio 1.5 gives height (int)(600 / 1.5) =
                        // 400, so 600x400.
                        targetScaledHeight = (int) (targetScaledWidth / aspectRatio);
                    } else if (zoomPolicyConfig.mZoomPriority == ZoomPriority.HEIGHT_FIRST) {
                        // The same origin gives width (int)(600 * 1.5) = 900, so the result
                        // 900x600 can grow past the origin.
                        targetScaledWidth = (int) (targetScaledHeight * aspectRatio);
                    } else if (zoomPolicyConfig.mZoomPriority == ZoomPriority.NOT_SPECIFIED) {
                        //the smaller adjust: smaller
                        float originRatio = (float) targetScaledWidth / targetScaledHeight;
                        // Example: origin 600x600 has ratio 1.0, below 1.5, so the height drops to
                        // 400 and the image fits inside 600x600; equal ratios leave both sides
                        // unchanged.
                        if (originRatio > aspectRatio) {
                            targetScaledWidth = (int) (targetScaledHeight * aspectRatio);
                        } else if (originRatio < aspectRatio) {
                            targetScaledHeight = (int) (targetScaledWidth / aspectRatio);
                        }
                    }
                }
            } else if (targetScaledWidth > 0) {
                // Width 300 at ratio 1.5 gives height 200.
                targetScaledHeight = (int) (targetScaledWidth / aspectRatio);
            } else if (targetScaledHeight > 0) {
                // Height 200 at ratio 1.5 gives width 300.
                targetScaledWidth = (int) (targetScaledHeight * aspectRatio);
            } else {
                //图片源未定义宽高属性，考虑到view本身
                ViewGroup.LayoutParams layoutParams = targetImageView.getLayoutParams();
                // Without layout params the view's sizes are unknown, so the image's own size is
                // used, as below.
                if (null == layoutParams) {
                    targetScaledWidth = options.outWidth;
                    targetScaledHeight = options.outHeight;
                } else {
                    //没有缩放优先级时，保持原始配置的宽高
                    // MATCH_PARENT and WRAP_CONTENT are negative, so they fail the > 0 checks
                    // below and count as unknown sizes.
                    targetScaledWidth = layoutParams.width;
                    targetScaledHeight = layoutParams.height;
                    // Same rules as the origin-dimension branch above, with the view's fixed pixel
                    // sizes as the box.
                    if (targetScaledWidth > 0 && targetScaledHeight > 0) {
                        if (null != zoomPolicyConfig.mZoomPriority) {
                            if (zoomPolicyConfig.mZoomPriority == ZoomPriority.WIDTH_FIRST) {
                                targetScaledHeight = (int) (targetScaledWidth / aspectRatio);
                            } else if (zoomPolicyConfig.mZoomPriority == ZoomPriority.HEIGHT_FIRST) {
                                targetScaledWidth = (int) (targetScaledHeight * aspectRatio);
                            } else if (zoomPolicyConfig.mZoomPriority == ZoomPriority.NOT_SPECIFIED) {
                                //the smaller adjust: smaller
                                float originRatio = (float) targetScaledWidth / targetScaledHeight;
                                if (originRatio > aspectRatio) {
                                    targetScaledWidth = (int) (targetScaledHeight * aspectRatio);
                                } else if (originRatio < aspectRatio) {
                                    targetScaledHeight = (int) (targetScaledWidth / aspectRatio);
                                }
                            }
                        }
                    } else if (targetScaledWidth > 0) {
                        targetScaledHeight = (int) (targetScaledWidth / aspectRatio);
                    } else if (targetScaledHeight > 0) {
                        targetScaledWidth = (int) (targetScaledHeight * aspectRatio);
                    } else {
                        //target view未定义宽高，按照图片本身
                        targetScaledWidth = options.outWidth;
                        // The decoded size is used unchanged, such as 1200x800.
                        targetScaledHeight = options.outHeight;
                    }
                }
            }

            //把计算后的宽高同步到target view
            ViewGroup.LayoutParams layoutParams = targetImageView.getLayoutParams();
            // The view's own params object is edited in place when present, else a plain
            // ViewGroup.LayoutParams is made; setLayoutParams runs in both cases so the new size
            // takes effect.
            if (null != layoutParams) {
                layoutParams.width = targetScaledWidth;
                layoutParams.height = targetScaledHeight;
            } else {
                layoutParams = new ViewGroup.LayoutParams(targetScaledWidth, targetScaledHeight);
            }
            targetImageView.setLayoutParams(layoutParams);
        }

        // A size still unknown gives no resize, and the caller falls back to its own dimension.
        if (targetScaledWidth > 0 && targetScaledHeight > 0) {
            // With auto-zoom off the sizes are still the origin dimension, so this matches the
            // resize built at the start.
            resizeOptions = new ResizeOptions(targetScaledWidth, targetScaledHeight);
        }
        return resizeOptions;
    }

}
