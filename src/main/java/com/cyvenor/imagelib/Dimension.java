/*
 * Holds a pixel width and height that the constructor sets once and the two getters read back;
 * ImageConfig takes one as a decode size.
 */
package com.cyvenor.imagelib;

/**
 * A width and a height in pixels, fixed when it is made.
 */
public class Dimension {

    private int width;
    private int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
