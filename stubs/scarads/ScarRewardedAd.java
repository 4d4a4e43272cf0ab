package scarads;

import android.content.Context;

import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.g_2;

import scarmodel.AdLoadedListener;
import scarmodel.AdRequestInfo;

/**
 * Stand-in for the Unity SCAR adapter's rewarded ad. There is no ad network here,
 * so a load never completes and the loaded listener is never called.
 */
public class ScarRewardedAd {

    public ScarRewardedAd(Context context, String adInfo, AdRequestInfo request, c_2 adsErrorHandler,
            g_2 listener) {
    }

    public void load(AdLoadedListener listener) {
    }
}
