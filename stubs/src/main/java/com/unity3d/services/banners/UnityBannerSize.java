// Stand-in for the Unity Ads SDK: an ad service is not rebuilt here.
package com.unity3d.services.banners;

public class UnityBannerSize {
    private final int width;
    private final int height;

    /** The size in dp. */
    public UnityBannerSize(int width, int height) {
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
