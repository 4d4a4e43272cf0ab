package scarads;

import android.content.Context;

import com.unity3d.scar.adapter.common.IAdsErrorHandler;
import com.unity3d.scar.adapter.common.IScarRewardedAdListenerWrapper;

import scarmodel.AdLoadedListener;
import scarmodel.AdRequestInfo;

/**
 * Stand-in for the Unity SCAR adapter's rewarded ad. There is no ad network here,
 * so a load never completes and the loaded listener is never called.
 */
public class ScarRewardedAd {

    public ScarRewardedAd(Context context, String adInfo, AdRequestInfo request, IAdsErrorHandler adsErrorHandler,
            IScarRewardedAdListenerWrapper listener) {
    }

    public void load(AdLoadedListener listener) {
    }
}
