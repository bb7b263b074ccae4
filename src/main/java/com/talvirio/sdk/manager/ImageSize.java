/*
 * Holds a width and a height that are fixed at construction. It is passed into VAST parsing and is
 * Serializable.
 */
package com.talvirio.sdk.manager;

import java.io.Serializable;

public class ImageSize implements Serializable {

    private int width = 0;

    private int height = 0;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
