/*
 * Drives the app from start to a rendered home screen. Before any test, a content server and a
 * cutout server start on free ports, and their base URLs go into system properties. The test
 * checks the Application instance and registers the lifecycle-process provider. It then resolves
 * the package's launch intent and brings the activity it names to RESUMED. Next it waits for the
 * pager to reach three pages, with a matching tab strip and a hidden progress bar. Finally
 * writeScreen renders the decor view to a PNG, and writeTexts writes the shown texts one per line.
 */
package com.miribex.blendeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.application.PicLayerApplication;
import com.miribex.blendeffect.effect.cut.EffectGalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import localserver.CutoutServer;
import localserver.EffectContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as Android does it: the Application, then the launcher activity from the
 * launch intent, against the stand-in servers on 127.0.0.1. Also the README's start command:
 * it writes the home screen to target/start/home.png and its visible texts to
 * target/start/home-texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets each server take any free port. The URLs the servers return are published
        // before any test creates the application.
        System.setProperty("effect.url", EffectContentServer.start(0));
        System.setProperty("cutout.url", CutoutServer.start(0));
    }

    @Test
    public void launcherIntentOpensHomeWithTabsAndPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PicLayerApplication);
        assertSame(app, PicLayerApplication.getAppContext());

        // lifecycle-process's provider, which Android creates from the merged manifest at start
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Resolved from the manifest's launcher entry, just as a device launcher would resolve it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EffectGalleryActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the activity is fully
        // resumed before the checks.
        Activity home = Robolectric.buildActivity(EffectGalleryActivity.class, launch).setup().get();
        assertEquals(Lifecycle.State.RESUMED, ((AppCompatActivity) home).getLifecycle().getCurrentState());

        ViewPager pager = home.findViewById(R.id.view_pager);
        RecyclerView tabs = home.findViewById(R.id.recyclerview_top);
        // the built-in groups show at once; the online groups arrive from the content server
        for (int i = 0; i < 200 && (pager.getAdapter() == null || pager.getAdapter().getCount() < 3); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pager.getAdapter().getCount() >= 3);
        // Each pager page has exactly one tab.
        assertEquals(pager.getAdapter().getCount(), tabs.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());

        writeScreen(home.getWindow().getDecorView(), new File("target/start"));
    }

    private static void writeScreen(View root, File dir) throws Exception {
        // About half a second of sleep-and-idle rounds, so late layout and image updates land
        // before the capture.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size, so the capture matches the screen
        // qualifiers set on the class.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, "home-texts.txt"), "UTF-8")) {
            writeTexts(root, texts);
        }
    }

    private static void writeTexts(View view, PrintWriter texts) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts are written, one per line, in depth-first order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
