/*
 * Returns fixed placement key strings for the editor banner, interstitial, rewarded and
 * share-native ads, so that callers use one shared name for each slot.
 */
package com.miribex.blendeffect.adlevelpart;

public class AdPlacementIds {

    public static String getEditorBannerId() {
        return  "editor_banner";
    }

    public static String getBaseInterstitialId() {
        return  "base_intad";
    }

    public static String getRewardedAdId() {
        return  "base_rewardad";
    }

    public static String getShareNativeId() {
            return  "share_native";
    }
}
