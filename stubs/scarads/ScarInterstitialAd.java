package scarads;

import android.content.Context;

import com.unity3d.scar.adapter.common.IAdsErrorHandler;
import com.unity3d.scar.adapter.common.IScarInterstitialAdListenerWrapper;

import scarmodel.AdLoadedListener;
import scarmodel.AdRequestInfo;

/**
 * Stand-in for the Unity SCAR adapter's interstitial ad. There is no ad network here,
 * so a load never completes and the loaded listener is never called.
 */
public class ScarInterstitialAd {

    public ScarInterstitialAd(Context context, String adInfo, AdRequestInfo request, IAdsErrorHandler adsErrorHandler,
            IScarInterstitialAdListenerWrapper listener) {
    }

    public void load(AdLoadedListener listener) {
    }
}
