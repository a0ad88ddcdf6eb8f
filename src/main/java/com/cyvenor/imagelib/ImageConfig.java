/*
 * Holds the settings for one image load: placeholder and error images, cross-fade, sizing, crop
 * types, effects such as circle, rounded corners, gray scale, blur, rotation and cut, plus cache,
 * animation and post-load resize options. Values are gathered on the nested Builder and copied
 * field by field into the private constructor, so a built config offers only getters. parseBuilder
 * runs the copy the other way, letting a caller start from an existing config, change a few
 * settings and build a new one while the original keeps its values. Object fields such as the
 * Dimension, postprocessor and zoom policy are copied by reference, so both configs share those
 * instances.
 */
package com.cyvenor.imagelib;

import com.facebook.imagepipeline.request.BasePostprocessor;
import com.cyvenor.imagelib.frescoProcessors.CutProcess;
import com.cyvenor.imagelib.transformations.ZoomPolicy;

public class ImageConfig {

    /**
     * Integer codes stored in actualImageCropType and placeHolderImageCropType; both default to
     * CENTER_CROP (0) on the builder and here.
     */
    public static final int CENTER_CROP = 0;
    public static final int FIT_CENTER = 1;
    public static final int FIT_XY = 2;

    private String tag;
    /**
     * Boxed so it stays null until setDefaultImage is called; getDefaultImage then returns null
     * rather than 0.
     */
    private Integer defaultImage;//请求时显示图
    private Integer errorImage;//请求失败显示图
    private boolean crossFade;//渐跳
    private int crossDuration;//渐跳所需时间
    private Dimension dimension;//缩放
    /**
     * This initializer is always overwritten by the constructor, so the effective default is the
     * one on Builder.
     */
    private int actualImageCropType = CENTER_CROP;//图片缩放方向
    private int placeHolderImageCropType = CENTER_CROP;//占位图的缩放方向
    private boolean asGif;//返回动画
    private boolean asBitmap;//返回原图
    private boolean skipMemoryCache;
    /**
     * Stays 0 unless setThumbnail is called; no range is checked when it is set.
     */
    private float thumbnail;//比例
    private String thumbnailUrl;//缩略图地址
    private boolean cropCircle;//圆形
    private boolean roundedCorners;//圆角
    /**
     * No initializer here, but the constructor copies the builder value, whose default is 10.
     */
    private int roundedCornerSize;//圆角程度
    private boolean grayScale;//灰度
    private boolean blur;//高斯模糊
    private int blurRadius;//模糊程度
    private boolean rotate;//旋转
    private int rotateDegree;//旋转角度
    private boolean forceStaticImage;//图片是不是只加载第一帧
    private boolean isCut;//背景图是否裁掉空白部分
    private BasePostprocessor postprocessor;
    private CutProcess.CutPositon mCutPositon;
    private ZoomPolicy.ZoomPolicyConfig mZoomPolicyConfig;
    /**
     * Always overwritten in the constructor; the builder's own default of true is what actually
     * applies.
     */
    private boolean needResizeViewAfterLoad = true;

    /**
     * Only Builder.build calls this; it copies all 27 builder fields, so any field added to
     * Builder must also be added here and in parseBuilder or it will be dropped.
     */
    private ImageConfig(Builder builder) {
        tag = builder.tag;
        defaultImage = builder.defaultImage;
        errorImage = builder.errorImage;
        crossFade = builder.crossFade;
        crossDuration = builder.crossDuration;
        dimension = builder.dimension;
        actualImageCropType = builder.actualImageCropType;
        placeHolderImageCropType = builder.placeHolderImageCropType;
        asGif = builder.asGif;
        asBitmap = builder.asBitmap;
        skipMemoryCache = builder.skipMemoryCache;
        thumbnail = builder.thumbnail;
        thumbnailUrl = builder.thumbnailUrl;
        blur = builder.blur;
        blurRadius = builder.blurRadius;
        cropCircle = builder.cropCircle;
        roundedCorners = builder.roundedCorners;
        roundedCornerSize = builder.roundedCornerSize;
        grayScale = builder.grayScale;
        rotate = builder.rotate;
        rotateDegree = builder.rotateDegree;
        // The builder field is named isForceStaticImage while this one drops the "is" prefix.
        forceStaticImage = builder.isForceStaticImage;
        isCut = builder.isCut;
        // The builder stores this as cutPosition; here it is held in mCutPositon.
        mCutPositon = builder.cutPosition;
        postprocessor = builder.postprocessor;
        mZoomPolicyConfig = builder.mZoomPolicyConfig;
        needResizeViewAfterLoad = builder.needResizeViewAfterLoad;
    }

    /**
     * 由已有配置生成一个可修改的 Builder
     */
    public static Builder parseBuilder(ImageConfig config) {
        // Starts from a fresh Builder and then overwrites every field, so the builder defaults (10
        // for corner size, true for resize) never leak in; a null config throws
        // NullPointerException at the first read.
        Builder builder = new Builder();
        builder.tag = config.tag;
        builder.defaultImage = config.defaultImage;
        builder.errorImage = config.errorImage;
        builder.crossFade = config.crossFade;
        builder.crossDuration = config.crossDuration;
        builder.dimension = config.dimension;
        builder.actualImageCropType = config.actualImageCropType;
        builder.placeHolderImageCropType = config.placeHolderImageCropType;
        builder.asGif = config.asGif;
        builder.asBitmap = config.asBitmap;
        builder.skipMemoryCache = config.skipMemoryCache;
        builder.thumbnail = config.thumbnail;
        builder.thumbnailUrl = config.thumbnailUrl;
        builder.cropCircle = config.cropCircle;
        builder.roundedCorners = config.roundedCorners;
        builder.roundedCornerSize = config.roundedCornerSize;
        builder.grayScale = config.grayScale;
        builder.blur = config.blur;
        builder.blurRadius = config.blurRadius;
        builder.rotate = config.rotate;
        builder.rotateDegree = config.rotateDegree;
        builder.isForceStaticImage = config.forceStaticImage;
        builder.cutPosition = config.mCutPositon;
        builder.postprocessor = config.postprocessor;
        builder.isCut = config.isCut;
        builder.mZoomPolicyConfig = config.mZoomPolicyConfig;
        // Every builder field has now been copied, so calling build() on the result with no
        // changes gives a config with the same values as the input.
        builder.needResizeViewAfterLoad = config.needResizeViewAfterLoad;
        return builder;
    }

    /**
     * Mutable collector of settings; most setters return this for chaining, but
     * setNeedResizeViewAfterLoad and setZoomPolicyConfig return void and must be called as
     * separate statements.
     */
    public static class Builder {
        private String tag;
        private Integer defaultImage;
        private Integer errorImage;
        private boolean crossFade;
        private int crossDuration;
        private Dimension dimension;
        private int actualImageCropType = CENTER_CROP;
        private int placeHolderImageCropType = CENTER_CROP;
        private boolean asGif;
        private boolean asBitmap;
        private boolean skipMemoryCache;
        private float thumbnail;
        private String thumbnailUrl;
        private boolean cropCircle;
        private boolean roundedCorners;
        /**
         * Carried into every built config even when roundedCorners stays false, so
         * getRoundedCornerSize returns 10 by default.
         */
        private int roundedCornerSize = 10;
        private boolean grayScale;
        private boolean blur;
        private int blurRadius;
        private boolean rotate;
        private int rotateDegree;
        private boolean isForceStaticImage;
        private boolean isCut;
        private CutProcess.CutPositon cutPosition;
        private BasePostprocessor postprocessor;
        private ZoomPolicy.ZoomPolicyConfig mZoomPolicyConfig;
        /**
         * Views are resized after load unless this is set to false.
         */
        private boolean needResizeViewAfterLoad = true;

        public boolean isNeedResizeViewAfterLoad() {
            return needResizeViewAfterLoad;
        }

        public void setNeedResizeViewAfterLoad(boolean needResizeViewAfterLoad) {
            this.needResizeViewAfterLoad = needResizeViewAfterLoad;
        }

        /**
         * Each call snapshots the current values into a new config, so the builder can keep being
         * changed and built again without altering configs already built.
         */
        public ImageConfig build() {
            return new ImageConfig(this);
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setDefaultImage(Integer defaultImage) {
            this.defaultImage = defaultImage;
            return this;
        }

        public Builder setErrorImage(Integer errorImage) {
            this.errorImage = errorImage;
            return this;
        }

        public Builder setCrossFade(boolean crossFade) {
            this.crossFade = crossFade;
            return this;
        }

        public Builder setCrossDuration(int crossDuration) {
            this.crossDuration = crossDuration;
            return this;
        }

        public Builder setDimension(Dimension dimension) {
            this.dimension = dimension;
            return this;
        }

        /**
         * 这里的scroptype建议设置为 ImageView的scrolltype，塞错容易报错
         * @param scroptype
         */
        public Builder setCropType(int scroptype) {
            // Alias kept for callers; it sets only the actual image crop type, leaving the
            // placeholder crop type unchanged.
            return setActualImageCropType(scroptype);
        }

        /**
         * 这里的actualImageCropType建议设置为 ImageView的scrolltype，塞错容易报错
         * @param actualImageCropType
         */
        public Builder setActualImageCropType(int actualImageCropType) {
            // Stored without checking it is one of CENTER_CROP, FIT_CENTER or FIT_XY.
            this.actualImageCropType = actualImageCropType;
            return this;
        }

        /**
         * 这里的placeHolderImageCropType建议设置为 ImageView的scrolltype，塞错容易报错
         * @param placeHolderImageCropType
         */
        public Builder setPlaceHolderImageCropType(int placeHolderImageCropType) {
            this.placeHolderImageCropType = placeHolderImageCropType;
            return this;
        }

        public Builder setAsGif(boolean asGif) {
            this.asGif = asGif;
            return this;
        }

        public Builder setAsBitmap(boolean asBitmap) {
            this.asBitmap = asBitmap;
            return this;
        }

        public Builder setSkipMemoryCache(boolean skipMemoryCache) {
            this.skipMemoryCache = skipMemoryCache;
            return this;
        }

        /**
         * A float of 0, the default, is what configs carry when this is never called.
         */
        public Builder setThumbnail(float thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder setCropCircle(boolean cropCircle) {
            this.cropCircle = cropCircle;
            return this;
        }

        public Builder setRoundedCorners(boolean roundedCorners) {
            this.roundedCorners = roundedCorners;
            return this;
        }

        /**
         * Replaces the builder default of 10.
         */
        public Builder setRoundedCornerSize(int roundedCornerSize) {
            this.roundedCornerSize = roundedCornerSize;
            return this;
        }

        public Builder setGrayScale(boolean grayScale) {
            this.grayScale = grayScale;
            return this;
        }

        public Builder setBlur(boolean blur) {
            this.blur = blur;
            return this;
        }

        /**
         * The parameter is named radius but lands in blurRadius, which is 0 when never set.
         */
        public Builder setBlurRadius(int radius) {
            this.blurRadius = radius;
            return this;
        }

        public Builder setRotate(boolean rotate) {
            this.rotate = rotate;
            return this;
        }

        /**
         * Stays 0 unless set, even when setRotate(true) is used.
         */
        public Builder setRotateDegree(int rotateDegree) {
            this.rotateDegree = rotateDegree;
            return this;
        }

        public Builder setForceStaticImage(boolean forceStaticImage) {
            this.isForceStaticImage = forceStaticImage;
            return this;
        }

        /**
         * Stored independently of isCut; setting a position does not turn cutting on.
         */
        public Builder setCutPosition(CutProcess.CutPositon cutPosition) {
            this.cutPosition = cutPosition;
            return this;
        }

        public Builder setPostprocessor(BasePostprocessor postprocessor) {
            this.postprocessor = postprocessor;
            return this;
        }

        public Builder setIsCut(boolean isCut) {
            this.isCut = isCut;
            return this;
        }

        /**
         * Returns void, unlike the other setters here, so it cannot be chained.
         */
        public void setZoomPolicyConfig(ZoomPolicy.ZoomPolicyConfig zoomPolicyConfig) {
            mZoomPolicyConfig = zoomPolicyConfig;
        }
    }

    public String getTag() {
        return tag;
    }

    public Integer getDefaultImage() {
        return defaultImage;
    }

    public Integer getErrorImage() {
        return errorImage;
    }

    public boolean isCrossFade() {
        return crossFade;
    }

    public int getCrossDuration() {
        return crossDuration;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * Same value as getActualImageCropType; the placeholder crop type is read through
     * getPlaceHolderImageCropType.
     */
    public int getCropType() {
        return getActualImageCropType();
    }

    public int getActualImageCropType() {
        return actualImageCropType;
    }

    public int getPlaceHolderImageCropType() {
        return placeHolderImageCropType;
    }

    public boolean isAsGif() {
        return asGif;
    }

    public boolean isAsBitmap() {
        return asBitmap;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public float getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isCropCircle() {
        return cropCircle;
    }

    public boolean isRoundedCorners() {
        return roundedCorners;
    }

    /**
     * Returns 10 when the builder never changed it, whether or not rounded corners are on.
     */
    public int getRoundedCornerSize() {
        return roundedCornerSize;
    }

    public boolean isGrayScale() {
        return grayScale;
    }

    public boolean isBlur() {
        return blur;
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    public boolean isRotate() {
        return rotate;
    }

    public int getRotateDegree() {
        return rotateDegree;
    }

    public boolean isForceStaticImage() {
        return forceStaticImage;
    }

    public boolean isCut() {
        return isCut;
    }

    /**
     * Null unless setCutPosition was called on the builder.
     */
    public CutProcess.CutPositon getCutPosition() {
        return mCutPositon;
    }

    /**
     * Null unless setPostprocessor was called; the instance is the same object that was passed to
     * the builder.
     */
    public BasePostprocessor getPostprocessor() {
        return postprocessor;
    }

    /**
     * Null unless setZoomPolicyConfig was called on the builder.
     */
    public ZoomPolicy.ZoomPolicyConfig getZoomPolicyConfig() {
        return mZoomPolicyConfig;
    }

    /**
     * True unless the builder set it to false, since both the builder default and the constructor
     * copy keep true.
     */
    public boolean isNeedResizeViewAfterLoad() {
        return needResizeViewAfterLoad;
    }
}
