/*
 * Builds the list of image content Uris once, in onCreate, by querying MediaStore newest first. It
 * then hands that same list to a grid adapter whose cells are a third of the screen width tall.
 * The activity and its adapter share the list, and the click handler indexes it by grid position,
 * so it must not change after the adapter is set. Thumbnails load asynchronously and are posted
 * back to the main thread, where a Uri tag on each cell drops results meant for a cell that has
 * since been recycled. Picking a photo finishes the activity in both outcomes.
 */
package com.miribex.blendeffect.gallery.view;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.manual.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

import app.image.DisplayUtil;

/**
 * The photo picker: the device's pictures, newest first, in a grid. A tap starts the
 * "next_activity_intent" with the picture's Uri as its data, or, when there is none, returns the
 * Uri as the result. Back cancels.
 */
public class GalleryActivity extends Activity {

    /**
     * Filled only by queryPhotos before the adapter exists; the adapter holds this same list, and
     * grid positions index straight into it.
     */
    private final List<Uri> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Intent intent = getIntent();
        View closeBtn = findViewById(R.id.gallery_close);
        // The extra is compared as the text "true", so a boolean extra with the same key leaves
        // the button hidden.
        if ("true".equals(intent.getStringExtra("use_close_btn"))) {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (intent.getBooleanExtra("show_people_tip_key", false)) {
            findViewById(R.id.gallery_people_tip).setVisibility(View.VISIBLE);
        }

        // The query runs synchronously on the main thread and must finish before the adapter first
        // reads the list's size.
        queryPhotos();
        GridView grid = findViewById(R.id.gallery_grid);
        // When the query found nothing or was refused, getCount is 0 and the grid shows this view
        // instead.
        grid.setEmptyView(findViewById(R.id.gallery_empty));
        // Example: a 1080-pixel-wide screen gives cells 360 pixels tall, and thumbnails are
        // requested at 720.
        grid.setAdapter(new PhotoAdapter(this, photos, DisplayUtil.getScreenWidth(this) / 3));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPhotoPicked(photos.get(position));
            }
        });
    }

    private void queryPhotos() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor skips the loop and leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                // Each Uri is the collection Uri with the row's _ID appended; column 0 is the only
                // projected column.
                photos.add(ContentUris.withAppendedId(images, cursor.getLong(0)));
            }
        } catch (SecurityException e) {
            // When the provider refuses the read, the list stays empty rather than the activity
            // crashing, and the grid shows its empty view.
            e.printStackTrace();
        }
    }

    private void onPhotoPicked(Uri uri) {
        // The extra holds a whole Intent; setData replaces any data it already carries.
        Intent next = getIntent().getParcelableExtra("next_activity_intent");
        if (next != null) {
            next.setData(uri);
            startActivity(next);
        } else {
            setResult(RESULT_OK, new Intent().setData(uri));
        }
        // Finishing in both branches removes the picker from the back stack, so Back from the next
        // screen does not return here.
        finish();
    }

    /** Square cells; thumbnails are decoded off the main thread by BitmapLoader. */
    private static class PhotoAdapter extends BaseAdapter {
        private final Context context;
        private final List<Uri> photos;
        private final int cellSize;
        /**
         * Loaded bitmaps are applied through this handler, so the ImageView is touched only on the
         * main thread, whatever thread the callback arrives on.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        PhotoAdapter(Context context, List<Uri> photos, int cellSize) {
            this.context = context;
            this.photos = photos;
            this.cellSize = cellSize;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; this stays consistent because the list does not change
            // after creation.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell arrives as convertView; a new one is built only when there is none
            // to reuse.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(context);
                // The width fills the column and the height is fixed to cellSize.
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            final ImageView target = imageView;
            final Uri uri = photos.get(position);
            // Clears a recycled cell's old photo so it does not linger until the new load
            // finishes.
            target.setImageResource(R.drawable.bg_placeholder);
            // The tag records which Uri this cell currently wants; the load callback compares
            // against it before showing a bitmap.
            target.setTag(uri);
            // Twice the cell size, so that the centre crop of a long photo stays sharp.
            BitmapLoader.loadBitmap(context, uri, cellSize * 2, new BitmapLoader.Callback() {
                @Override
                public void onLoaded(final Bitmap bitmap) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A recycled cell may show another photo by now.
                            if (bitmap != null && uri.equals(target.getTag())) {
                                target.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
            return target;
        }
    }
}
