/*
 * Declares one enum of ad sources and modes: a null entry, disabled, all, and one entry per ad
 * network or ad format. The constants carry no data.
 */
package com.obrevan.flashlight;

public interface AdConstants {

    enum AdType {
        AD_Null,
        AD_DISABLE,
        AD_ALL,
        AD_Adad,
        AD_TapSell,
        AD_TapSellStdBanner,
        AD_TapSellInterstitial,
        AD_TapSellVideo,
        AD_AdMob,
        AD_AdAppBrain,
        AD_AdStartApp,
        AD_AdMobileCore,
        AD_DgAd,
        AD_Offline,
        AD_AdClickYab,
        AD_MagnetNativeBanner,
        AD_Magnet;
    }

}
