/*
 * Static helper around Fresco that shows images in SimpleDraweeView instances and fetches decoded
 * bitmaps. init must set up Fresco first. Each public load method turns its source (URL string,
 * file, resource id, Uri) into a Uri and hands it to loadWithFresco. loadWithFresco turns an
 * ImageConfig into a drawee hierarchy, an image request and a controller, then attaches them to
 * the view. An InnerFrescoListener resizes wrap-content views once the final image arrives and
 * forwards success or failure to the caller's LoadingCallback. The shared defaultConfig is the
 * base for the convenience methods and the fallback when no config is given.
 */
package com.cyvenor.imagelib;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cyvenor.imagelib.callbacks.BitmapCallback;
import com.cyvenor.imagelib.callbacks.ExpandLoadingCallback;
import com.cyvenor.imagelib.callbacks.LoadingCallback;
import com.cyvenor.imagelib.frescoProcessors.BlurProcessor;
import com.cyvenor.imagelib.frescoProcessors.CutProcess;
import com.cyvenor.imagelib.frescoProcessors.GrayscalePostProcessor;
import com.cyvenor.imagelib.network.OkhttpClientForImage;
import com.cyvenor.imagelib.retry.RetryConfig;
import com.cyvenor.imagelib.retry.interceptor.ImageRetryInterceptor;
import com.cyvenor.imagelib.transformations.ZoomPolicy;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ImageLoader {
    private ImageLoader() {
    }

    /**
     * Returns early when Fresco is already initialized, so repeated calls do nothing and the first
     * configuration stays in effect.
     */
    public static void init(Application app) {
        if (Fresco.hasBeenInitialized()) {
            return;
        }

        // Routes network fetches through the OkHttp client from OkhttpClientForImage and enables
        // downsampling, which lets the ResizeOptions set in loadWithFresco shrink images while
        // they decode.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory
                .newBuilder(app, OkhttpClientForImage.getOkHttpClientForImage())
                .setDownsampleEnabled(true)
                .build();

        // Must run before any load or cache-size call, since those go through Fresco's builders,
        // pipeline and pipeline factory.
        Fresco.initialize(app, config);
    }

    /**
     * 默认图片配置，fresco 缓存Bitmap
     */
    public static ImageConfig defaultConfig = new ImageConfig.Builder().setActualImageCropType(ImageConfig.CENTER_CROP).setAsBitmap(true).build();
    public static final int defaultBlurRadius = 8;

    /**
     * 加载网络图片
     *
     * @param iv       imageview
     * @param imageUrl 图片url
     */
    public static void loadImage(ImageView iv, String imageUrl) {
        // Builds this call's config from defaultConfig (center crop, cached as bitmap) without
        // changing anything else.
        ImageConfig config = ImageConfig.parseBuilder(defaultConfig).build();
        loadStringRes(iv, imageUrl, config, null);
    }

    public static void loadImage(ImageView iv, String imageUrl, int defaultImageResId) {
        // The resource id becomes the placeholder, which loadWithFresco sets on the hierarchy only
        // when getDefaultImage is non-null.
        ImageConfig config = ImageConfig.parseBuilder(defaultConfig).setDefaultImage(defaultImageResId).build();
        loadStringRes(iv, imageUrl, config, null);
    }

    /**
     * 加载图片.有动画
     *
     * @param iv             imageView
     * @param imageUrl       图片url
     * @param defaultImageId 默认的图片id
     */
    public static void loadImageWithFade(ImageView iv, String imageUrl, int defaultImageId) {
        // Cross-fade without an explicit duration makes loadWithFresco use 300 ms.
        ImageConfig config = ImageConfig.parseBuilder(defaultConfig).setDefaultImage(defaultImageId).setCrossFade(true).setAsBitmap(false).build();
        loadStringRes(iv, imageUrl, config, null);
    }


    public static void loadAvatar(ImageView iv, String imageUrl, int defaultImageId) {
        // The circle comes from RoundingParams.asCircle on the hierarchy, not from a
        // postprocessor.
        ImageConfig config = ImageConfig.parseBuilder(defaultConfig).setCropCircle(true).setDefaultImage(defaultImageId).build();
        loadStringRes(iv, imageUrl, config, null);
    }

    /**
     * 加载圆形头像（自定义处理方式）
     *
     * @param iv             imageView
     * @param imageUrl       图片url
     * @param defaultImageId 默认的图片id
     */
    public static void loadAvatar(ImageView iv, String imageUrl, int defaultImageId, BasePostprocessor processor) {
        // The custom processor takes effect here because crop-circle is one of the three branches
        // in loadWithFresco (rounded corners, crop circle, cut) that pass a custom postprocessor
        // to the request.
        ImageConfig config = ImageConfig.parseBuilder(defaultConfig).setCropCircle(true).setPostprocessor(processor).setDefaultImage(defaultImageId).build();
        loadStringRes(iv, imageUrl, config, null);
    }

    /**
     * @param iv        imageView
     * @param imageUrl  image url, null is treated as empty
     * @param config    ImageConfig
     * @param callback, LoadingCallback interface
     */
    public static void loadStringRes(ImageView iv, String imageUrl, ImageConfig config, LoadingCallback callback) {
        // check param
        if (imageUrl == null) {
            // Keeps the startsWith and Uri.parse calls below working on a non-null string.
            imageUrl = "";
        }

        // load sdv
        if (iv instanceof SimpleDraweeView) {
            if (imageUrl.startsWith("file:///android_asset")) {
                imageUrl = imageUrl.replace("file:///android_asset", "asset://");
            }
            // Only SimpleDraweeView is handled; any other ImageView is left untouched and the
            // callback is never called.
            loadWithFresco(iv.getContext(), (SimpleDraweeView) iv, Uri.parse(imageUrl), config, callback);
        }
    }

    public static void loadFile(ImageView iv, File imageFile, ImageConfig config, LoadingCallback callback) {
        // check param
        if (imageFile == null) {
            // A null file returns at once without notifying the callback.
            return;
        }

        // load sdv
        if (iv instanceof SimpleDraweeView) {
            if (imageFile != null) {
                loadWithFresco(iv.getContext(), (SimpleDraweeView) iv, Uri.fromFile(imageFile), config, callback);
            }
        }
    }

    public static void loadResId(ImageView iv, Integer imageResId, ImageConfig config, LoadingCallback callback) {
        // check param
        if (imageResId == -1) {
            // -1 means no resource: the method returns at once without a callback.
            return;
        }

        // load sdv
        if (iv instanceof SimpleDraweeView) {
            loadWithFresco(iv.getContext(), (SimpleDraweeView) iv, Uri.parse("res:///" + imageResId), config, callback);
        }
    }

    public static void loadUri(ImageView iv, Uri imageUri, ImageConfig config, LoadingCallback callback) {
        // check param
        if (imageUri == null) {
            return;
        }

        // load sdv
        if (iv instanceof SimpleDraweeView) {
            loadWithFresco(iv.getContext(), (SimpleDraweeView) iv, imageUri, config, callback);
        }
    }

    public static void loadGif(ImageView iv, String gifUrl, ImageConfig config, LoadingCallback callback) {
        // check param
        if (gifUrl == null) {
            return;
        }

        // load sdv
        if (iv instanceof SimpleDraweeView) {
            // GIFs take the same path as stills; they animate because loadWithFresco turns on
            // auto-play, unless the config forces a static image.
            loadWithFresco(iv.getContext(), (SimpleDraweeView) iv, Uri.parse(gifUrl), config, callback);
        }
    }


    /**
     * @param iv       imageview
     * @param imageUrl image url
     * @param radius   blur radius
     *                 加载高斯模糊图片
     */

    public static void loadBlurImage(ImageView iv, String imageUrl, int radius, int defaultImageId) {

        // Built from scratch rather than from defaultConfig, so only crop type, placeholder,
        // bitmap mode and blur are set.
        final ImageConfig blurConfig = new ImageConfig.Builder()
                .setActualImageCropType(ImageConfig.CENTER_CROP)
                .setDefaultImage(defaultImageId)
                .setAsBitmap(true)
                .setBlur(true)
                .setBlurRadius(radius)
                .build();

        // With no URL, the default image resource itself is loaded, so the placeholder is what
        // gets blurred.
        if (null != imageUrl && !TextUtils.isEmpty(imageUrl)) {
            // A radius of 0 skips the blur postprocessor by using defaultConfig instead of
            // blurConfig.
            if (radius == 0) {//无模糊效果
                loadStringRes(iv, imageUrl, defaultConfig, null);
            } else {
                loadStringRes(iv, imageUrl, blurConfig, null);
            }
        } else {
            if (radius == 0) {
                loadResId(iv, defaultImageId, defaultConfig, null);
            } else {
                loadResId(iv, defaultImageId, blurConfig, null);
            }
        }


    }


    /**
     * Builds three Fresco objects from one ImageConfig. The hierarchy gets scale types, rounding,
     * fade and placeholders. The request gets postprocessors, rotation, decode options, priority
     * and resize. The controller builder reuses the view's current controller and carries the
     * request and listener. All three must be fully configured before the final set calls.
     */
    @SuppressWarnings("deprecation")
    private static void loadWithFresco(final Context context, SimpleDraweeView simpleDraweeView, Uri uri, ImageConfig config, LoadingCallback callback) {
        // create hierarchy
        GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(context.getResources());
        // create request
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        // create controller
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setOldController(simpleDraweeView.getController());
        try {
            // 图片没配置，会取默认的配置
            if (null == config) {//使用默认配置
                // A null config falls back to the shared defaultConfig, so every later getter has
                // an object to read.
                config = defaultConfig;
            }
            // crop scale type: 0 center crop, 2 fit xy, otherwise fit center
            if (config.getActualImageCropType() == ImageConfig.CENTER_CROP) {
                hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            } else if (config.getActualImageCropType() == ImageConfig.FIT_XY) {
                hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
            } else {
                hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            }
            // placeholder crop scale type
            if (config.getPlaceHolderImageCropType() == ImageConfig.CENTER_CROP) {
                hierarchyBuilder.setPlaceholderImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            } else if (config.getPlaceHolderImageCropType() == ImageConfig.FIT_XY) {
                hierarchyBuilder.setPlaceholderImageScaleType(ScalingUtils.ScaleType.FIT_XY);
            } else {
                hierarchyBuilder.setPlaceholderImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            }
            // set auto animation
            controllerBuilder.setAutoPlayAnimations(true);
            // image effects
            if (config.isRoundedCorners()) {
                if (config.getPostprocessor() != null) {//自定义post process效果
                    requestBuilder.setPostprocessor(config.getPostprocessor());
                }
                // Rounding is done by the hierarchy at draw time, so it combines with a custom
                // postprocessor set just above.
                RoundingParams roundingParams = RoundingParams.fromCornersRadius(config.getRoundedCornerSize());
                hierarchyBuilder.setRoundingParams(roundingParams);
            } else if (config.isCropCircle()) {
                if (config.getPostprocessor() != null) {//自定义post process效果
                    requestBuilder.setPostprocessor(config.getPostprocessor());
                }
                RoundingParams roundingParams = RoundingParams.asCircle();
                hierarchyBuilder.setRoundingParams(roundingParams);
            } else if (config.isGrayScale()) {
                requestBuilder.setPostprocessor(new GrayscalePostProcessor());
            } else if (config.isBlur()) {
                requestBuilder.setPostprocessor(new BlurProcessor(context, config.getBlurRadius()));
            } else if (config.isRotate()) {
                RotationOptions rotationOptions = RotationOptions.forceRotation(config.getRotateDegree());
                requestBuilder.setRotationOptions(rotationOptions);
            } else if (config.isCut()) {
                if (config.getPostprocessor() != null) {//自定义post process效果
                    requestBuilder.setPostprocessor(config.getPostprocessor());
                } else {
                    // With no custom postprocessor and a null cut position, the cut branch leaves
                    // the request unchanged.
                    CutProcess.CutPositon position = config.getCutPosition();
                    if (position != null) {
                        requestBuilder.setPostprocessor(new CutProcess(position));
                    }
                }
            }

            if (config.isForceStaticImage()) {
                // Forcing static decoding makes animated sources decode as a single still image.
                ImageDecodeOptions imageDecodeOptions = new ImageDecodeOptionsBuilder()
                        .setForceStaticImage(true)
                        .build();
                requestBuilder.setImageDecodeOptions(imageDecodeOptions);
            }


            // set fade duration
            if (config.isCrossFade()) {
                // A duration of 0 means "unset" and becomes 300, e.g. 0 → 300 and 500 → 500.
                // Without cross-fade the fade is 0, so the image replaces the placeholder
                // instantly.
                hierarchyBuilder.setFadeDuration(config.getCrossDuration() == 0 ? 300 : config.getCrossDuration());
            } else {
                hierarchyBuilder.setFadeDuration(0);
            }


            //设置优先级
            requestBuilder.setRequestPriority(Priority.HIGH);
            // Skips the memory cache for this request; disk caching is not changed here.
            if (config.isSkipMemoryCache()) {
                requestBuilder.disableMemoryCache();
            }

            // Failure and placeholder images are set only when the config provides them.
            if (null != config.getErrorImage()) {
                hierarchyBuilder.setFailureImage(config.getErrorImage());
            }
            if (null != config.getDefaultImage()) {//设置占位图
                hierarchyBuilder.setPlaceholderImage(config.getDefaultImage());
            }


            // A zoom policy takes precedence. Its ResizeOptions are used only when both sides are
            // positive; otherwise the configured dimension is used only if both sides are
            // positive. For example, a null policy result with a 200×0 dimension gives no resize.
            // Without a zoom policy, the configured dimension is applied as given.
            if (null != config.getZoomPolicyConfig()) {

                ResizeOptions options = ZoomPolicy.obtainZoomedResizeOptions(simpleDraweeView, uri, config.getZoomPolicyConfig());
                if (options == null || options.width <= 0 || options.height <= 0) {
                    if (null != config.getDimension()) {
                        if (config.getDimension().getWidth() > 0 && config.getDimension().getHeight() > 0) {
                            requestBuilder.setResizeOptions(new ResizeOptions(config.getDimension().getWidth(), config.getDimension().getHeight()));
                        }
                    }
                } else {
                    requestBuilder.setResizeOptions(options);
                }
            } else {
                if (null != config.getDimension()) {
                    requestBuilder.setResizeOptions(new ResizeOptions(config.getDimension().getWidth(), config.getDimension().getHeight()));
                }
            }
            // 设置统一的Listener
            setFrescoListener(controllerBuilder, uri, simpleDraweeView, callback, config);

            // build request
            controllerBuilder.setImageRequest(requestBuilder.build());

            // The hierarchy is set before the controller, so the new controller attaches to the
            // new hierarchy; setting the controller starts the request.
            simpleDraweeView.setHierarchy(hierarchyBuilder.build());
            simpleDraweeView.setController(controllerBuilder.build());

        } catch (Exception e) {
            // Any exception here is printed and reported to the callback as an error, and the view
            // keeps whatever it had before.
            e.printStackTrace();
            // The callback is optional; without one, errors only appear in the printed stack
            // trace.
            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * Every load gets an InnerFrescoListener holding the view, callback and uri, so the size
     * adjustment in onFinalImageSet runs for each load.
     */
    private static void setFrescoListener(final PipelineDraweeControllerBuilder controllerBuilder
            , final Uri uri, final SimpleDraweeView sdv, final LoadingCallback callback, ImageConfig config) {
        if (config.isNeedResizeViewAfterLoad()) {
            controllerBuilder.setControllerListener(new InnerFrescoListener(sdv, callback, uri));
        } else {
            controllerBuilder.setControllerListener(new InnerFrescoListener(sdv, callback, uri));
        }
    }

    /**
     * Holds the view through a WeakReference so a pending request does not keep a discarded view
     * reachable.
     */
    private static class InnerFrescoListener extends BaseControllerListener<ImageInfo> {
        private final WeakReference<SimpleDraweeView> mReference;
        private final LoadingCallback mCallback;
        private final Uri mUri;

        private InnerFrescoListener(SimpleDraweeView view, LoadingCallback callback, Uri uri) {
            mReference = new WeakReference<>(view);
            mCallback = callback;
            mUri = uri;
        }


        /**
         * When both layout sides are WRAP_CONTENT, the view takes the image's pixel size plus
         * padding, e.g. 400×300 with 10 px padding on every side becomes 420×320. When only one
         * side wraps, the aspect ratio is set to width/height (400/300 ≈ 1.33) and the drawee
         * derives the wrapping side from the fixed one. When neither wraps, the view is unchanged.
         */
        void updateViewSize(@Nullable ImageInfo imageInfo) {
            SimpleDraweeView view = mReference.get();

            // The view has been garbage-collected, so there is nothing to resize.
            if (view == null) {
                return;
            }

            if (imageInfo != null) {
                if (view.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && view.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    view.getLayoutParams().width = imageInfo.getWidth() + view.getPaddingLeft() + view.getPaddingRight();
                    view.getLayoutParams().height = imageInfo.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
                    view.setLayoutParams(view.getLayoutParams());
                } else if (view.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT || view.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    float ratio = 1.0f * imageInfo.getWidth() / imageInfo.getHeight();
                    view.setAspectRatio(ratio);
                }
            }

        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);
            // Resizing happens before the callback, so callers already see the updated layout
            // params.
            updateViewSize(imageInfo);
            if (mCallback == null) {
                return;
            }
            // ExpandLoadingCallback also receives the ImageInfo, giving callers the final image
            // dimensions.
            if (mCallback instanceof ExpandLoadingCallback) {
                ((ExpandLoadingCallback) mCallback).onSuccess(imageInfo);
            } else {
                mCallback.onSuccess();
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
            if (mCallback != null) {
                // Any request failure reaches the callback as onError without the throwable.
                mCallback.onError();
            }
        }
    }

    /**
     * 加载Bitmap格式图片
     */
    public static void loadBitmapWithFresco(Context context, String imageUrl, final BitmapCallback callback) {
        // check param
        if (imageUrl == null) {
            // A null URL is reported as an error at once and nothing is fetched.
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequest request = ImageRequest.fromUri(Uri.parse(imageUrl));
        // Fetches and decodes through the pipeline without any view; the data source delivers the
        // result to the subscriber below.
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, null);
        // BaseBitmapDataSubscriber releases the image reference after onNewResultImpl returns, so
        // the bitmap should be used or copied within onSuccess. It is nullable and is passed on as
        // is.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                if (callback != null) {
                    callback.onSuccess(bitmap);
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * 获取磁盘缓存大小
     */
    public static synchronized long getDiskCacheSize(Context context) {
        // Adds the sizes of regular files directly inside the library's cache directory
        // (subdirectories are not walked) to Fresco's main disk cache size. Calls are serialized
        // on the class.
        long sum = 0;
        File cacheDir = PathUtils.getDiskCacheDir(context, Constants.CACHE_DIR);
        if (cacheDir != null && cacheDir.exists()) {
            File[] fList = cacheDir.listFiles();
            if (fList != null) {
                for (File f : fList) {
                    // 只统计文件
                    if (f.isFile()) {
                        sum = sum + f.length();
                    }
                }
            }
        }
        // Needs Fresco to be initialized, since it reads the pipeline factory's main file cache.
        sum = sum + Fresco.getImagePipelineFactory().getMainFileCache().getSize();
        return sum;
    }

    public static void setRetryConfig(RetryConfig retryConfig) {
        // Replaces the retry settings on the shared ImageRetryInterceptor instance, so they apply
        // process-wide to requests made after this call.
        ImageRetryInterceptor.getInstance().setRetryConfig(retryConfig);
    }
}
