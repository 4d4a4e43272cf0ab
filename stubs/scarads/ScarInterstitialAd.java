package scarads;

import android.content.Context;

import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.f_2;

import scarmodel.AdLoadedListener;
import scarmodel.AdRequestInfo;

/**
 * Stand-in for the Unity SCAR adapter's interstitial ad. There is no ad network here,
 * so a load never completes and the loaded listener is never called.
 */
public class ScarInterstitialAd {

    public ScarInterstitialAd(Context context, String adInfo, AdRequestInfo request, c_2 adsErrorHandler,
            f_2 listener) {
    }

    public void load(AdLoadedListener listener) {
    }
}
