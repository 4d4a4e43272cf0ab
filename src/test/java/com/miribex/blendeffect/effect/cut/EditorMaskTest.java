/*
 * Calls the editor's mask helpers directly on an activity that is only created, with an empty
 * intent and no photo or effect. mergeMask is private and reached by reflection; each test hands
 * it a grey map built by grey() and checks where that grey ends up as alpha. checkMaskRect and
 * fitViewSize are checked against hand-computed values. The activity is destroyed after each test.
 */
package com.miribex.blendeffect.effect.cut;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.IntBinaryOperator;

/** mergeMask, checkMaskRect and fitViewSize on an editor without an effect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorMaskTest {
    private ActivityController<CutSpiralActivity> controller;
    private CutSpiralActivity a;

    @Before
    public void create() {
        // Only create() runs, so no photo is opened and no cut starts before the helpers are
        // called.
        controller = Robolectric.buildActivity(CutSpiralActivity.class, new Intent()).create();
        a = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Builds an opaque grey bitmap: value(x, y), in 0..255, times 0x010101 copies the same byte
     * into red, green and blue.
     */
    private static Bitmap grey(int w, int h, IntBinaryOperator value) {
        Bitmap map = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                map.setPixel(x, y, 0xFF000000 | value.applyAsInt(x, y) * 0x010101);
            }
        }
        return map;
    }

    /**
     * merge passes a fresh empty source of srcW by srcH, so only the source's size matters to
     * mergeMask.
     */
    private Bitmap merge(int srcW, int srcH, Bitmap map, int factor) throws Exception {
        return (Bitmap) EditorTestBase.call(a, "mergeMask", new Class<?>[]{Bitmap.class, Bitmap.class, int.class},
                Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888), map, factor);
    }

    @Test
    public void factorOneMovesGreyIntoAlphaInPlace() throws Exception {
        Bitmap map = grey(4, 3, (x, y) -> x * 60 + y);
        // At (3, 2), x * 60 + y gives 3 * 60 + 2 = 182.
        Bitmap mask = merge(4, 3, map, 1);
        assertSame(map, mask);
        // grey 182 at (3, 2) becomes alpha 0xB6 over white
        assertEquals(0xB6FFFFFF, mask.getPixel(3, 2));
    }

    @Test
    public void factorTwoSmallMapIsUpscaledBlurredAndThresholded() throws Exception {
        // A 20x10 map scaled twice to 40x20 is white on its left half and black on its right. (2,
        // 10) lies deep in the white half and ends fully opaque white, while (37, 10) lies deep in
        // the black half and ends fully clear.
        Bitmap mask = merge(40, 20, grey(20, 10, (x, y) -> x < 10 ? 255 : 0), 2);
        assertEquals(0xFFFFFFFF, mask.getPixel(2, 10));
        assertEquals(0, Color.alpha(mask.getPixel(37, 10)));
    }

    @Test
    public void factorThreeLargeMapIsCopiedInHardBlocks() throws Exception {
        // Map pixel (5, 1) of 300x2 covers mask x 15..17 and y 3..5 at factor 3, each with grey 77
        // as alpha. Neighbours (18, 3) and (15, 2) keep 200, so no blending crosses the block
        // edges.
        Bitmap mask = merge(900, 6, grey(300, 2, (x, y) -> x == 5 && y == 1 ? 77 : 200), 3);
        for (int y = 3; y < 6; y++) {
            for (int x = 15; x < 18; x++) {
                assertEquals(77, Color.alpha(mask.getPixel(x, y)));
            }
        }
        assertEquals(200, Color.alpha(mask.getPixel(18, 3)));
        assertEquals(200, Color.alpha(mask.getPixel(15, 2)));
    }

    @Test
    public void sizeMismatchGivesNullAndFreesTheMap() throws Exception {
        Bitmap map = grey(5, 5, (x, y) -> 255);
        // A 5x5 map at factor 2 covers 10x10, not the 11x10 source, so mergeMask returns null and
        // recycles the map.
        assertNull(merge(11, 10, map, 2));
        assertTrue(map.isRecycled());
    }

    @Test
    public void checkMaskRectDropsAnEmptyMask() throws Exception {
        Bitmap empty = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        a.maskBitmap = empty;
        a.maskRect = null;
        // With an all-clear mask, checkMaskRect drops it: maskBitmap becomes null, the bitmap is
        // recycled, and maskRect, which started null, becomes an empty rect.
        EditorTestBase.call(a, "checkMaskRect", new Class<?>[0]);
        assertNull(a.maskBitmap);
        assertTrue(empty.isRecycled());
        assertTrue(a.maskRect.isEmpty());
    }

    @Test
    public void fitViewSizeKeepsAspectWithinTheArea() {
        a.maxWidth = 1060;
        a.maxHeight = 1500;
        // 2000x1000 placed in 1060x1500 is limited by width, giving a height of 1060 * 1000 / 2000
        // = 530.
        a.fitViewSize(2000, 1000, false);
        assertEquals(1060, a.viewWidth);
        assertEquals(530, a.viewHeight);
        assertEquals(530, a.viewContainer.getLayoutParams().height);
        // 1000x3000 is limited by height, giving a width of 1500 * 1000 / 3000 = 500; the
        // container's layout params follow the new size.
        a.fitViewSize(1000, 3000, false);
        assertEquals(500, a.viewWidth);
        assertEquals(1500, a.viewHeight);
        assertEquals(500, a.viewContainer.getLayoutParams().width);
    }
}
