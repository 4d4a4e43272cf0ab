package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the Google Mobile Ads reward item (no member of it is read).
 */
public interface RewardItem {
}
