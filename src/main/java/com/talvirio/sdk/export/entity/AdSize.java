/*
 * Holds a width and height in dp, set either directly or from one of three standard banner types.
 */
package com.talvirio.sdk.export.entity;

/**
 * An ad's size in dp; empty while a dimension is unset.
 */
public class AdSize {

    private int width;

    private int height;

    /**
     * Standard banner type: 1 is 320x50, 2 is 320x100, 3 is 300x250; setFixedSize sets width and
     * height for these.
     */
    private int fixedSize;

    public AdSize() {
    }

    public static AdSize getAdSize(int fixedSize) {
        AdSize adSize = new AdSize();
        adSize.setFixedSize(fixedSize);
        return adSize;
    }

    public int getFixedSize() {
        return fixedSize;
    }

    public void setFixedSize(int fixedSize) {
        this.fixedSize = fixedSize;
        // Any other value, such as 0 or 4, is still stored as fixedSize but leaves width and
        // height unchanged.
        switch (fixedSize) {
            case 1:
                width = 320;
                height = 50;
                break;
            case 2:
                width = 320;
                height = 100;
                break;
            case 3:
                width = 300;
                height = 250;
                break;
        }
    }

    public int getWidth() {
        return width;
    }

    /**
     * The direct setters override a size set by setFixedSize, while fixedSize keeps its old value.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isEmpty() {
        // Zero or negative sides count as empty: getAdSize(1) gives 320x50, which is not empty,
        // while new AdSize() gives 0x0, which is.
        return width <= 0 || height <= 0;
    }
}
