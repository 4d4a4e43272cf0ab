/*
 * Tests GalleryActivity against a fake media store: MediaProvider keeps an in-memory SQLite images
 * table and is registered under MediaStore.AUTHORITY before each test. The picker's query reads
 * the rows that insert adds. picker builds the launch intent and open builds and idles the
 * activity. The tests check that photos are listed newest first, that a tap forwards the
 * next-activity intent or returns the photo as a result, that close and back cancel, and that an
 * empty store shows the empty text.
 */
package com.miribex.blendeffect.gallery.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.cut.CutSpiralActivity;
import com.miribex.blendeffect.effect.spiral.EffectRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo picker as home, the share page and the editor open it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The device's media store: a table of images. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database that lasts only as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, date_added INTEGER, _display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // The uri is ignored, so every query reads the images table; the sort order is passed
            // through, which lets the picker order by date_added.
            return db.query("images", projection, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given uri, giving the same content uri the grid items
            // later hold.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Deleting and updating are no-ops that report zero rows.
         */
        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private Uri older;
    private Uri newer;

    @Before
    public void setUp() {
        // Registered before each test so every test starts with an empty table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private void insertTwoPhotos() {
        // date_added 100 and 200 make new.png sort first in the grid.
        older = insert("old.png", 100);
        newer = insert("new.png", 200);
    }

    private Uri insert(String name, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private GalleryActivity open(Intent intent) {
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Idling lets loading posted to the main thread finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Intent picker(boolean closeBtn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("max_select_pic_number_key", 1);
        intent.putExtra("show_people_tip_key", true);
        if (closeBtn) {
            // The extra is the string "true", not a boolean.
            intent.putExtra("use_close_btn", "true");
        }
        return intent;
    }

    @Test
    public void tapStartsEditorWithThePhoto() {
        insertTwoPhotos();
        EffectRes effect = new EffectRes();
        effect.setName("D13");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CutSpiralActivity.class);
        edit.putExtra("type", "uri");
        edit.putExtra("cut_effect", effect);
        // With a next-activity intent, a tap forwards that intent with the chosen photo as its
        // data.
        GalleryActivity a = open(picker(false).putExtra("next_activity_intent", edit));
        GridView grid = a.findViewById(R.id.gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, grid.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_people_tip).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.gallery_close).getVisibility());

        // Position 1 is the older photo because the list is newest first. The started intent keeps
        // the cut_effect extra, and the picker finishes.
        shadowOf(grid).performItemClick(1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CutSpiralActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(older, started.getData());
        assertEquals("D13", ((EffectRes) started.getSerializableExtra("cut_effect")).getName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void request56ReturnsThePhoto() {
        insertTwoPhotos();
        GalleryActivity a = open(picker(true));
        // Without a next intent, the tap returns RESULT_OK with the photo uri and starts nothing.
        shadowOf((GridView) a.findViewById(R.id.gallery_grid)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(newer, shadowOf(a).getResultIntent().getData());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeButtonAndBackCancel() {
        insertTwoPhotos();
        GalleryActivity a = open(picker(true));
        // The close button is shown only when use_close_btn is set; both close and back finish
        // with RESULT_CANCELED.
        a.findViewById(R.id.gallery_close).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        GalleryActivity b = open(picker(false));
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    @Test
    public void noPhotosShowsEmptyText() {
        // No rows are inserted, so the adapter is empty and the empty text is shown.
        GalleryActivity a = open(picker(false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_empty).getVisibility());
        assertEquals(0, ((GridView) a.findViewById(R.id.gallery_grid)).getAdapter().getCount());
    }
}
