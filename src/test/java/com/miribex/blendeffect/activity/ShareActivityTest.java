/*
 * Tests ShareActivity as it opens for a saved picture or video. setUp clears the effect manager
 * singleton and FileProvider's cached roots through reflection, so state from one test cannot leak
 * into the next. It also writes a red PNG and a copy of a bundled MP4 under the public Pictures
 * folder, and registers a blue frame for the video path. open() builds each page through a
 * controller and records it, so tearDown can take every page through pause, stop and destroy. The
 * tests click views and read back started intents, toasts, dialogs and visibility. Taps the click
 * throttle could block are spaced out with pause().
 */
package com.miribex.blendeffect.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.cut.CutSpiralActivity;
import com.miribex.blendeffect.effect.cut.EffectGalleryActivity;
import com.miribex.blendeffect.effect.spiral.EffectManagerNew;
import com.miribex.blendeffect.effect.spiral.EffectOnlineRes;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.gallery.view.GalleryActivity;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The share page as CutSpiralActivity opens it after a save: "uri" (picture) or "uri_video". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller open() creates, in order, so tearDown can close each page, including
     * several opened in one test.
     */
    private final List<ActivityController<ShareActivity>> opened = new ArrayList<>();
    private File picture;
    private File video;

    @Before
    public void setUp() throws Exception {
        // a fresh process: only the built-in effects
        Field instance = EffectManagerNew.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // where the editor saves: the public Pictures folder, inside external storage as on a device
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps each authority's roots for the process, and every test has new ones
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "saved");
        saved.mkdirs();
        picture = new File(saved, "saved.png");
        // A 64x48 solid red image, saved as PNG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        video = new File(saved, "saved.mp4");
        try (InputStream in = app.getResources().openRawResource(R.raw.effect_sample);
             FileOutputStream out = new FileOutputStream(video)) {
            // The video file holds the bytes of the bundled raw resource.
            in.transferTo(out);
        }
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // Registers the 32x18 blue frame at time 1 for this exact path. The video test then finds
        // blue at pixel (1,1) of the preview.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, frame);
    }

    @After
    public void tearDown() {
        for (ActivityController<ShareActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * A null key sends no extra, which covers a page opened with no URI. Idling after setup runs
     * work posted during start before any assertion.
     */
    private ShareActivity open(String key, String value) {
        Intent intent = new Intent(app, ShareActivity.class);
        if (key != null) {
            intent.putExtra(key, value);
        }
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private ShareActivity openPicture() {
        return open("uri", Uri.fromFile(picture).toString());
    }

    /**
     * Casts the view's drawable to BitmapDrawable, so it fails when the view shows any other kind
     * of drawable.
     */
    private static Bitmap shown(ShareActivity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Takes the next recorded started activity off the shadow's queue; null when nothing more was
     * started.
     */
    private static Intent next(ShareActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** What another app is handed: the file through the app's FileProvider, readable by grant. */
    private static void assertShared(File file, Intent sent, Uri uri) {
        assertEquals("content", uri.getScheme());
        assertEquals("com.backgrounderaser.cutout.photoeditor.fileprovider", uri.getAuthority());
        assertEquals(file.getPath(), new File(android.os.Environment.getExternalStorageDirectory(),
                uri.getPath().substring("/external/".length())).getPath());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Registers a minimal package with the shadow package manager, enough for a lookup by package
     * name to find it as installed.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** ClickThrottle lets a key through again after 600 ms. */
    private static void pause() throws InterruptedException {
        // Moves the virtual system clock on by one second and also sleeps 650 ms of real time, so
        // the 600 ms window is past on either clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Thread.sleep(650);
    }

    @Test
    public void pictureShowsInPreviewWithoutTiktok() {
        ShareActivity a = openPicture();
        // Robolectric's MediaStore.Images.Media.getBitmap gives a stand-in bitmap, not the file's
        assertNotNull(shown(a, R.id.share_top_preview));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The TikTok share row is hidden for pictures.
        assertEquals(View.GONE, a.findViewById(R.id.ly_share_icon_tiktok).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void videoShowsFrameTiktokAndPlayIcon() {
        ShareActivity a = open("uri_video", video.getPath());
        // Blue at (1,1) shows that the preview came from the frame registered for the video path.
        assertEquals(Color.BLUE, shown(a, R.id.share_top_preview).getPixel(1, 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_share_icon_tiktok).getVisibility());
        Bitmap play = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_share_zoom_play);
        // sameAs compares pixels, so the zoom view must show exactly the play icon resource.
        assertTrue(play.sameAs(shown(a, R.id.share_top_preview_zoom)));
    }

    @Test
    public void withoutUriThePageCloses() {
        // Both a missing extra and an empty "uri" value finish the page during start.
        assertTrue(open(null, null).isFinishing());
        assertTrue(open("uri", "").isFinishing());
    }

    @Test
    public void pictureTapZoomsToFitAndMaskOrBackZoomsOut() {
        ShareActivity a = openPicture();
        View preview = a.findViewById(R.id.share_top_preview);
        View mask = a.findViewById(R.id.touch_event_mask_view);
        preview.performClick();
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.maksview_bg).getVisibility());
        // the zoom ends centred on the screen, touching two opposite edges
        android.view.animation.Animation zoom = preview.getAnimation();
        // The animation is sized to the preview, and its transformation is read 300 ms after a
        // start time of 0.
        zoom.initialize(preview.getWidth(), preview.getHeight(), 0, 0);
        zoom.setStartTime(0);
        android.view.animation.Transformation t = new android.view.animation.Transformation();
        zoom.getTransformation(300, t);
        int[] at = new int[2];
        preview.getLocationOnScreen(at);
        android.graphics.RectF r = new android.graphics.RectF(0, 0, preview.getWidth(), preview.getHeight());
        // The preview's bounds are passed through the animation matrix, then shifted by its screen
        // position to give on-screen coordinates.
        t.getMatrix().mapRect(r);
        r.offset(at[0], at[1]);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        assertEquals(w / 2f, r.centerX(), 1.5f);
        assertEquals(h / 2f, r.centerY(), 1.5f);
        // Fit to the screen means one dimension equals the screen's within 1.5 px; the other may
        // be smaller.
        assertTrue(Math.abs(r.width() - w) < 1.5f || Math.abs(r.height() - h) < 1.5f);

        // A tap on the mask zooms out: the mask hides and the zoom icon shows again.
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_top_preview_zoom).getVisibility());
        preview.performClick();
        // While zoomed in, back is consumed: onKeyDown returns true, the mask hides and the page
        // stays. A second back then finishes the page.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, mask.getVisibility());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoTapOpensPlayer() {
        ShareActivity a = open("uri_video", video.getPath());
        a.findViewById(R.id.share_top_preview).performClick();
        Intent play = next(a);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The player receives the video as a content URI granted for reading.
        assertShared(video, play, play.getData());
        // with no player installed the tap does nothing
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.share_top_preview).performClick();
        assertNull(next(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pictureGoesToInstalledAppOrToastsOrChooser() {
        // Only Instagram is installed, so the Facebook tap below finds no app.
        install("com.instagram.android");
        ShareActivity a = openPicture();
        a.findViewById(R.id.share_instagram).performClick();
        Intent sent = next(a);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertShared(picture, sent, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        a.findViewById(R.id.share_facebook).performClick();
        // No intent is started for an app that is missing; a warning toast appears instead.
        assertNull(next(a));
        assertEquals(app.getString(R.string.warning_no_installed), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.share_more).performClick();
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", inner.getType());
        assertShared(picture, inner, inner.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videoGoesToInstalledAppOrToasts() {
        install("com.zhiliaoapp.musically");
        ShareActivity a = open("uri_video", video.getPath());
        a.findViewById(R.id.share_tiktok).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        // The TikTok send is started for a result, with request code 10001.
        assertEquals(10001, sent.requestCode);
        assertEquals("com.zhiliaoapp.musically", sent.intent.getPackage());
        assertEquals("video/mp4", sent.intent.getType());
        assertShared(video, sent.intent, sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));

        a.findViewById(R.id.share_twitter).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.warning_no_installed), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.share_more).performClick();
        Intent more = next(a);
        // For videos, "more" starts a plain send with no chooser around it.
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertShared(video, more, more.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeReturnsHomeAndBackCloses() throws Exception {
        ShareActivity a = openPicture();
        // Spaces this tap from the page's start so the click throttle lets it through.
        pause();
        a.findViewById(R.id.share_home).performClick();
        Intent home = next(a);
        assertEquals(EffectGalleryActivity.class.getName(), home.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking ignores other flags; both clear-top and single-top must be set.
        assertEquals(flags, home.getFlags() & flags);
        a.findViewById(R.id.share_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void youMayLikeCardsOpenPickerForTheEditor() throws Exception {
        ShareActivity a = openPicture();
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_like_tag).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_like_card2).getVisibility());
        // The SelIndex from each card's editor intent, so the two indices can be compared
        // afterwards.
        int[] picked = new int[2];
        int[] cards = {R.id.img_like_1, R.id.img_like_2};
        for (int i = 0; i < 2; i++) {
            // Each card tap must fall outside the throttle window left by the previous tap.
            pause();
            a.findViewById(cards[i]).performClick();
            Intent picker = next(a);
            assertEquals(GalleryActivity.class.getName(), picker.getComponent().getClassName());
            assertEquals(1, picker.getIntExtra("max_select_pic_number_key", 0));
            Intent edit = picker.getParcelableExtra("next_activity_intent");
            assertEquals(CutSpiralActivity.class.getName(), edit.getComponent().getClassName());
            picked[i] = edit.getIntExtra("SelIndex", -1);
            EffectRes effect = (EffectRes) edit.getSerializableExtra("cut_effect");
            // The effect in the extra has the same name as the manager's item at SelIndex.
            assertEquals(EffectManagerNew.getInstance(app).getItem(picked[i]).getName(), effect.getName());
        }
        // The second card holds the effect after the first, wrapping around: with 10 effects and a
        // first index of 9, the second is 0.
        assertEquals((picked[0] + 1) % EffectManagerNew.getInstance(app).getCount(), picked[1]);
    }

    /**
     * arg1 carries the progress or index, arg2 the tag, and obj the resource whose download
     * message names the state.
     */
    private static void post(String state, int arg1, int tag) {
        EffectOnlineRes res = new EffectOnlineRes();
        res.setDownloadMessage(state);
        Message msg = new Message();
        msg.arg1 = arg1;
        msg.arg2 = tag;
        msg.obj = res;
        EventBus.getDefault().post(msg);
    }

    @Test
    public void downloadMessagesTaggedThreeDriveRingThenPicker() {
        ShareActivity a = openPicture();
        View overlay = a.findViewById(R.id.download_progressBar);
        RingProgressBar ring = a.findViewById(R.id.progress_bar_dl);
        // Shown by hand so the test can see the finish message hide it.
        overlay.setVisibility(View.VISIBLE);
        post("DownloadProgress", 40, 3);
        // A tag-1 message does not move the ring, which keeps the 40 from the tag-3 message.
        post("DownloadProgress", 90, 1);
        assertEquals(40, ring.getProgress());
        // The tag-3 finish message hides the overlay and starts the picker. The picker's editor
        // intent carries SelIndex 1.
        post("DownloadFinish", 1, 3);
        assertEquals(View.GONE, overlay.getVisibility());
        Intent edit = next(a).getParcelableExtra("next_activity_intent");
        assertEquals(1, edit.getIntExtra("SelIndex", -1));
    }

    @Test
    public void feedbackPromptAsksOnSecondOpeningOnce() {
        // The first opening shows no prompt.
        openPicture();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShareActivity second = openPicture();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt starts a mailto intent from the page that showed it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = next(second);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@feedback.example", mail.getDataString());
        // Clears the record of the latest dialog, so the null check after the third opening proves
        // no new prompt appeared.
        ShadowAlertDialog.reset();
        openPicture();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
