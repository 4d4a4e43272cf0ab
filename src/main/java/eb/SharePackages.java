package eb;

/**
 * Package names of the apps the share page sends to.
 */
public class SharePackages {
    public static final String INSTAGRAM = "com.instagram.android";
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String TWITTER = "com.twitter.android";
}
