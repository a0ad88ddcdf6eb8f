/*
 * Shared defaults for the on-disk image cache: size cap and directory name.
 */
package com.cyvenor.imagelib;

public class Constants {
    public static final int DEFAULT_DISK_CACHE_SIZE = 100 * 1024 * 1024;//sd卡磁盘最大默认100M
    public static final String CACHE_DIR = "mgglidecache";//缓存目录
}
