/*
 * Sets up what every editor test needs and tears it down again. Before each test it starts the
 * local cutout server, publishes its URL as the cutout.url system property, marks external storage
 * mounted and sets the click throttle. After each test it stops the server, clears the property
 * and closes the editor that open() started. Tests build photos with photo(), start the editor
 * with open(), then poll with waitFor() or started(), because the editor finishes its work on
 * later looper turns. Other helpers look up listed effects, build online and video effects, and
 * call private editor methods by reflection.
 */
package com.miribex.blendeffect.effect.cut;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.miribex.blendeffect.effect.spiral.*;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.image.ClickThrottle;
import localserver.CutoutServer;

/** Shared set-up for the editor tests: the local cutout server, test photos, the picker intent. */
abstract class EditorTestBase {
    /**
     * Background colour of every test photo; tests compare saved and preview pixels against it.
     */
    static final int BG = Color.rgb(200, 220, 255);
    Context ctx;
    /**
     * Held so that stopServer can take down the last editor opened by open(); it stays null when a
     * test never calls open().
     */
    ActivityController<CutSpiralActivity> controller;

    @Before
    public void startServer() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        System.setProperty("cutout.url", CutoutServer.start(0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ClickThrottle.shouldHandle(-1);
    }

    @After
    public void stopServer() {
        CutoutServer.stop();
        System.clearProperty("cutout.url");
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    static void serverDown() {
        CutoutServer.stop();
        // Port 1 on the loopback address, where the tests expect no server to answer, so every cut
        // request fails.
        System.setProperty("cutout.url", "http://127.0.0.1:1/getSegment");
    }

    /** A 201x161 photo file, light blue, with a red block at (60,40)-(140,120) when subject. */
    Uri photo(String name, boolean subject) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(201, 161, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BG);
        if (subject) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            // drawRect's right and bottom edges are exclusive, so the block covers x 60..139 and y
            // 40..119; (100, 80) falls inside it and (5, 5) outside.
            new Canvas(bitmap).drawRect(60, 40, 140, 120, paint);
        }
        return Uri.fromFile(write(new File(ctx.getCacheDir(), name + ".png"), bitmap));
    }

    static File write(File file, Bitmap bitmap) throws Exception {
        // Creates missing folders, which the cache path and the video effect paths may need.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the editor as the picker does: data = photo Uri, type "uri", cut_effect. */
    CutSpiralActivity open(Uri uri, EffectRes effect) {
        Intent intent = new Intent(ctx, CutSpiralActivity.class).setData(uri).putExtra("type", "uri");
        if (effect != null) {
            intent.putExtra("cut_effect", effect);
        }
        // setup() takes the activity through create, start, resume and visible before returning.
        controller = Robolectric.buildActivity(CutSpiralActivity.class, intent).setup();
        return controller.get();
    }

    /** Idles the main looper in 50 ms steps until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 600 rounds of 50 ms of looper time, 30 seconds in all. The short real sleep
        // gives background threads time to post their results to the main looper.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Waits until the activity starts cls and returns that intent. */
    static Intent started(CutSpiralActivity activity, Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains the started-activity queue and drops intents for other classes until one for
            // cls turns up; the dropped intents are gone for any later call.
            while (found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null) {
                found[0] = cls.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    EffectRes effect(String name) {
        // get() throws if no listed effect has that name.
        return EffectManagerNew.getInstance(ctx).getEffectsForEditor().stream()
                .filter(res -> res.getName().equals(name)).findFirst().get();
    }

    static EffectOnlineRes online(String name, EffectRes.Type type) {
        EffectOnlineRes res = new EffectOnlineRes();
        res.setName(name);
        res.setGroupname("Online");
        res.setType(type);
        // By default the zip points at port 1 on the loopback address; tests that download replace
        // it.
        res.setZipUri("http://127.0.0.1:1/" + name + ".zip");
        return res;
    }

    /** An online video effect with its files in place. */
    EffectOnlineRes video(String name, EffectRes.Type type) throws Exception {
        EffectOnlineRes res = online(name, type);
        Bitmap bg = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.GREEN);
        // Writes a green background and copies the raw effect_sample resource as the foreground to
        // the paths the effect reports, so the effect's files exist without a download.
        write(new File(res.getBgPath()), bg);
        try (InputStream in = ctx.getResources().openRawResource(
                com.backgrounderaser.cutout.photoeditor.R.raw.effect_sample);
             OutputStream out = new FileOutputStream(res.getFgPath())) {
            in.transferTo(out);
        }
        return res;
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // The method is always looked up on CutSpiralActivity, whatever the target's type, and is
        // made accessible so private methods can be called.
        Method method = CutSpiralActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
