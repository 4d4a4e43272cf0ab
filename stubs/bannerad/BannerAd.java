package bannerad;

/**
 * Stand-in for a loaded banner ad. The stand-in loader never fills, so no banner is ever handed
 * out; a banner has nothing to pause, resume or free.
 */
public class BannerAd {

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
