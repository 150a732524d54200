// Stand-in for the Unity Ads SDK: an ad service is not rebuilt here.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public String errorCode;
    public String errorMessage;
}
