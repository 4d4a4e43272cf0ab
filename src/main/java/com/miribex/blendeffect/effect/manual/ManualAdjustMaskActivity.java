/*
 * Lets the user refine a cutout mask over a photo by painting add and erase strokes in a
 * SplashContainerView, then passes the result on. onCreate reads the intent, then initUi wires the
 * controls before loadImage fetches the image, because loading uses views that initUi looks up.
 * The image comes either from the static originBitmap or from the intent's uri, and the mask from
 * the static maskBitmap, a cached file, or a background fill in restoreMask. The two static
 * bitmaps are shared with other screens, and recycleOnDestroy decides whether onDestroy frees them
 * or leaves them for the next screen.
 */
package com.miribex.blendeffect.effect.manual;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.cut.CutSpiralActivity;

import java.io.File;

import analytics.Analytics;
import cutout.CutoutUtils;
import app.image.DisplayUtil;
import app.image.ImageLoader;

public class ManualAdjustMaskActivity extends Activity {

    /**
     * Starts true, so leaving through the normal back path frees the shared static bitmaps in
     * onDestroy. Saving, the cut-effect back paths and the back dialog's OK set it false, so the
     * bitmaps outlive this activity.
     */
    private boolean recycleOnDestroy = true;
    /**
     * Style code passed to splashView.setPaintBrushStyle. The brush handlers set 3 or 4 and skip
     * the work when the tapped style is already current.
     */
    private int brushStyle;
    private int selIndex;
    /**
     * Divisor used twice: loadImage trims loaded images to multiples of it, and restoreMask sizes
     * workBitmap at 1/scaleFactor of originBitmap.
     */
    int scaleFactor;
    boolean isEdited;
    /**
     * True when the intent carries no image uri or its "From" extra equals "fromCutEffect". The
     * image then comes from originBitmap, and saving or going back returns a result instead of
     * starting CutSpiralActivity.
     */
    boolean fromCutEffect;
    String imagePath;
    /**
     * Height given to splashView. onCreate replaces the constructor value with the screen height
     * minus 190 dp.
     */
    int viewHeight;
    int activeColor;
    int inactiveColor;
    /**
     * Kept in step with splashView.setMoveMode. Only the move button sets it true, and
     * resetModeSelection clears it.
     */
    boolean moveMode;

    /**
     * Static, so the values carry across screens. aiFailed together with tipPending shows the tip
     * dialog at start and the back dialog on back. Saving is also refused while no stroke is
     * drawn; onCreate resets hasUserDrawn to false.
     */
    public static boolean aiFailed;
    public static boolean hasUserDrawn;
    public static boolean tipPending;
    public static boolean fromDoubleCut;

    /**
     * Shared with other screens through these static fields. A save replaces maskBitmap with the
     * edited result. onDestroy frees and nulls both only when recycleOnDestroy is true.
     */
    public static Bitmap originBitmap;
    public static Bitmap maskBitmap;

    /**
     * Scaled copy of originBitmap built by restoreMask off the UI thread. onDestroy frees it
     * whatever recycleOnDestroy says, because no other screen sees it.
     */
    private Bitmap workBitmap = null;

    SplashContainerView splashView;
    FrameLayout bottomBar;
    View maskView;
    TextView maskLabel;
    View okContainer;
    TextView moveLabel;
    TextView addLabel;
    TextView subLabel;
    ImageView moveIcon;
    ImageView addIcon;
    ImageView subIcon;

    public ManualAdjustMaskActivity() {
        this.scaleFactor = 2;
        this.fromCutEffect = false;
        this.selIndex = -1;
        this.imagePath = null;
        this.viewHeight = 1680;
        this.activeColor = Color.WHITE;
        this.inactiveColor = -8882554;
        this.moveMode = false;
        this.isEdited = false;
        this.brushStyle = 0;
    }

    /**
     * With a usable mask, it only hides the loading overlay and hands the pair to splashView.
     * Otherwise it shows the overlay and hides OK, then tries on a new thread to decode a cached
     * mask for imagePath. On success that mask becomes maskBitmap and the UI step runs. If the
     * cache is missing or will not decode, it builds workBitmap instead. With no usable
     * originBitmap nothing is started and the overlay stays up.
     */
    private void restoreMask() {
        if (maskBitmap == null || maskBitmap.isRecycled()) {
            maskView.setVisibility(View.VISIBLE);
            okContainer.setVisibility(View.INVISIBLE);
            if (originBitmap != null && !originBitmap.isRecycled()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap restoredMask;
                        String cachePath = CutoutUtils.getCacheDir(ManualAdjustMaskActivity.this) + CutoutUtils.getCacheName(imagePath);
                        File cacheFile = new File(cachePath);
                        if (cacheFile.exists()) {
                            try {
                                restoredMask = BitmapFactory.decodeFile(cachePath);
                                if (restoredMask != null && !restoredMask.isRecycled()) {
                                    // The previous mask is recycled before the static field is
                                    // replaced, so its pixel memory is released at once instead of
                                    // waiting for collection.
                                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                                        maskBitmap.recycle();
                                    }
                                    maskBitmap = restoredMask;
                                    // This runs on the worker thread, and views may only be
                                    // touched on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            maskView.setVisibility(View.GONE);
                                            okContainer.setVisibility(View.VISIBLE);
                                            if (splashView != null) {
                                                splashView.setSrcBitmap(originBitmap, maskBitmap, viewHeight);
                                            }
                                        }
                                    });
                                    // The return skips the scaled-copy fallback, which is needed
                                    // only when no cached mask was loaded.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (workBitmap == null || workBitmap.isRecycled()) {
                            // The copy is 1/scaleFactor of the source size. For example, a 1440 x
                            // 1080 origin with scaleFactor 2 gives a 720 x 540 bitmap. The
                            // loadImage trimming keeps these divisions exact for images loaded
                            // there.
                            int width = originBitmap.getWidth() / scaleFactor;
                            int height = originBitmap.getHeight() / scaleFactor;
                            workBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(workBitmap);
                            Rect rectSrc = new Rect(0, 0, originBitmap.getWidth(), originBitmap.getHeight());
                            Rect rectDst = new Rect(0, 0, width, height);
                            // Drawing the whole source rect into the smaller destination rect
                            // scales the image down. A null Paint uses default drawing settings.
                            canvas.drawBitmap(originBitmap, rectSrc, rectDst, null);
                        }
                        checkWorkBitmap(workBitmap);
                    }
                }).start();
            }
        } else {
            maskView.setVisibility(View.GONE);
            findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
            if (this.splashView != null) {
                splashView.setSrcBitmap(ManualAdjustMaskActivity.originBitmap, maskBitmap, viewHeight);
            }
        }
    }


    /**
     * Wires the OK, back and compare controls. OK and back decide what happens to the shared
     * bitmaps before finishing.
     */
    private void setupActionButtons() {
        findViewById(R.id.top_ok_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ManualAdjustMaskActivity.this.aiFailed)
                {
                    Analytics.logEvent(ManualAdjustMaskActivity.this,"CutoutSaveAiFailure");
                }
                Analytics.logEvent(ManualAdjustMaskActivity.this, "CutoutSaveEdit");
                // Saving is blocked while the AI pass failed, the user has drawn nothing, and the
                // tip is still pending. The check runs before the result bitmap is read.
                if(ManualAdjustMaskActivity.this.aiFailed && !ManualAdjustMaskActivity.this.hasUserDrawn && ManualAdjustMaskActivity.this.tipPending)
                {
                    Toast.makeText(ManualAdjustMaskActivity.this, "Please draw\u00A0the area you want", Toast.LENGTH_SHORT).show();
                    return;                }
                if (splashView != null) {
                    Bitmap resultBitmap = splashView.getResultBitmap();
                    // Saving is refused when the visible bounds of the result are empty. For
                    // example, a rect of (10, 20, 10, 50) has width 0, so the toast shows and
                    // nothing is stored.
                    Rect trimmedRect = CutoutUtils.getVisibleRect(resultBitmap);
                    int trimmedWidth = trimmedRect.right - trimmedRect.left;
                    int trimmedHeight = trimmedRect.bottom - trimmedRect.top;
                    if (trimmedWidth > 0 && trimmedHeight > 0) {
                        // Black-and-white preview is switched off so splashView is back in its
                        // normal display before the result is handed on.
                        splashView.setBlackAndWhiteMode(false);
                        ManualAdjustMaskActivity.this.isEdited = splashView.hasEdits();
                        // The result becomes the shared mask, and recycleOnDestroy is set false so
                        // that this mask and originBitmap survive finish for the screen that reads
                        // them. Clearing tipPending stops the tip and back dialogs from appearing
                        // again.
                        ManualAdjustMaskActivity.maskBitmap = resultBitmap;
                        ManualAdjustMaskActivity.this.tipPending = false;
                        ManualAdjustMaskActivity.this.recycleOnDestroy = false;

                        // With fromCutEffect the caller gets result 293. Otherwise
                        // CutSpiralActivity is started with the selIndex read from the intent, and
                        // this screen finishes.
                        if (ManualAdjustMaskActivity.this.fromCutEffect) {
                            setResult(293);
                            finish();
                        } else {
                            Intent intent = new Intent(ManualAdjustMaskActivity.this, CutSpiralActivity.class);
                            intent.putExtra("SelIndex", ManualAdjustMaskActivity.this.selIndex);
                            startActivity(intent);
                            ManualAdjustMaskActivity.this.finish();
                        }
                    } else{
                        Toast.makeText(ManualAdjustMaskActivity.this, "Please draw\u00A0the area you want", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        findViewById(R.id.top_back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ManualAdjustMaskActivity.this.aiFailed)
                {
                    Analytics.logEvent(ManualAdjustMaskActivity.this, "CutoutBackAiFailure");
                }


                Analytics.logEvent(ManualAdjustMaskActivity.this, "CutoutBackEdit");


                // From the cut effect, the back dialog asks first while the AI-failure tip is
                // pending. Otherwise the result bitmap is freed and result 293 returns, with the
                // shared bitmaps kept.
                if (fromCutEffect) {

                    if(aiFailed && tipPending)
                    {
                        findViewById(R.id.backDialog).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // The identity checks keep this from recycling originBitmap or maskBitmap,
                        // because the caller still uses both after the finish.
                        Bitmap b = splashView.getResultBitmap();
                        if (b != null && !b.isRecycled() &&
                                b != originBitmap && b != maskBitmap) {
                            b.recycle();
                        }
                        recycleOnDestroy = false;

                        setResult(293);
                        finish();

                    }

                } else {
                    // Outside the cut-effect flow, going back drops the shared bitmaps; onDestroy
                    // frees them because this flag is true.
                    recycleOnDestroy = true;
                    exitActivity();
                }
            }
        });
        findViewById(R.id.btn_compare).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Black-and-white preview lasts only while the compare button is held down.
                switch (motionEvent.getActionMasked()) {
                    // Handling cancel stops the black-and-white preview from sticking when the
                    // gesture is taken away.
                    // Returning true keeps the later events coming to this listener.
                    case MotionEvent.ACTION_DOWN:
                        splashView.setBlackAndWhiteMode(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        splashView.setBlackAndWhiteMode(false);
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Wires undo, redo, position reset and full reset to splashView; the redu container calls
     * redo. All of them start disabled, and the ControlEnableListener set in setupSplashView
     * enables each one when splashView reports it is available.
     */
    private void setupZoomButtons() {
        findViewById(R.id.splash_redu_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.redo();
                }
            }
        });

        findViewById(R.id.splash_undu_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.undo();
                }
            }
        });
        findViewById(R.id.splash_pos_reset_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.resetPosition();
                }
                // Analytics detail only. The same event name is used by the other controls, told
                // apart by the last argument.
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "full");
            }
        });
        findViewById(R.id.splash_reset_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.resetAll();
                }
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "reset");
            }
        });
        // Both the container and its inner view are disabled, because the listener always toggles
        // them as a pair.
        findViewById(R.id.splash_undo_view).setEnabled(false);
        findViewById(R.id.splash_redu_view).setEnabled(false);
        findViewById(R.id.splash_reset_view).setEnabled(false);
        findViewById(R.id.splash_pos_reset_view).setEnabled(false);
        findViewById(R.id.splash_undu_container).setEnabled(false);
        findViewById(R.id.splash_redu_container).setEnabled(false);
        findViewById(R.id.splash_reset_container).setEnabled(false);
        findViewById(R.id.splash_pos_reset_container).setEnabled(false);
    }

    /**
     * Runs last in initUi, so maskView and maskLabel stay null until then, and loadImage and
     * restoreMask must run after initUi.
     */
    private void setupLoadingView() {
        maskView = findViewById(R.id.maksView);
        // The empty click listener and the touch listener that returns true make the overlay
        // consume every event. This stops the editing controls under it from reacting while it is
        // shown.
        maskView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        maskView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        maskLabel = findViewById(R.id.maskTextView);
        new ImageLoader().start(R.drawable.ani_process00001, 35, findViewById(R.id.gifView), true, null, null);
    }

    /**
     * brushStyle is reset to 0 so the performClick below passes the != 4 check. That selects the
     * dot brush and highlights its view at start.
     */
    private void setupBrushControls() {
        brushStyle = 0;
        findViewById(R.id.splash_sold_paint_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "blurred line");
                if (splashView != null && brushStyle != 3) {
                    // The two handlers order their steps differently. Either way, only the tapped
                    // brush view ends selected, because the clearing happens before the new
                    // selection is set.
                    clearBrushSelection();
                    brushStyle = 3;
                    splashView.setPaintBrushStyle(brushStyle);
                    findViewById(R.id.splash_sold_paint_view).setSelected(true);
                }
            }
        });
        findViewById(R.id.splash_dot_paint_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "full line");
                if (splashView != null && brushStyle != 4) {
                    brushStyle = 4;
                    splashView.setPaintBrushStyle(brushStyle);
                    clearBrushSelection();
                    findViewById(R.id.splash_dot_paint_view).setSelected(true);
                }
            }
        });
        findViewById(R.id.splash_dot_paint_container).performClick();
        // The slider range is 80 dp in pixels, so the maximum stroke width depends on screen
        // density.
        int seekBarMax = DisplayUtil.dip2px(this, 80);
        SeekBar seekBar = findViewById(R.id.splash_brush_width_seekBar);
        seekBar.setIndeterminateDrawable(new ColorDrawable(getResources().getColor(R.color.main_sel_color)));
        seekBar.setMax(seekBarMax);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(final SeekBar bar) {
            }

            // A stroke width change is committed with applyStroke only when the drag ends; during
            // the drag, onProgressChanged only refreshes the preview.
            public void onStopTrackingTouch(final SeekBar bar) {
                if (splashView != null) {
                    splashView.applyStroke();
                }
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "size");
            }

            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                if (splashView != null) {
                    // Stroke width is progress plus 20, so it ranges from 20 to seekBarMax + 20.
                    // If DisplayUtil.dip2px returns 240, the start value 160 gives width 180.
                    splashView.setStrokeWidth(progress + 20);
                    splashView.refresh();
                }
            }
        });
        // The slider starts at two thirds of its range, and that programmatic change also reaches
        // onProgressChanged. For example, a max of 240 gives progress 160 and width 180.
        // applyStroke is then called here because onStopTrackingTouch never fires for a
        // programmatic change.
        seekBar.setProgress(seekBarMax * 2 / 3);
        if (splashView != null) {
            splashView.applyStroke();
        }
    }

    /**
     * Sizes splashView to the screen width by viewHeight and starts it with brush style 4. It then
     * connects splashView's enable callbacks to the undo, redo, reset and position-reset controls.
     */
    private void setupSplashView() {
        splashView = findViewById(R.id.color_splash_view);
        splashView.getLayoutParams().width = DisplayUtil.getScreenWidth(ManualAdjustMaskActivity.this);
        splashView.getLayoutParams().height = viewHeight;
        splashView.setPaintBrushStyle(4);
        splashView.setControlEnableListener(new SplashView.ControlEnableListener() {
            @Override
            public void onResetEnabled(boolean enabled) {
                findViewById(R.id.splash_reset_container).setEnabled(enabled);
                findViewById(R.id.splash_reset_view).setEnabled(enabled);
            }

            @Override
            public void onRedoEnabled(boolean enabled) {
                findViewById(R.id.splash_redu_container).setEnabled(enabled);
                findViewById(R.id.splash_redu_view).setEnabled(enabled);
            }

            @Override
            public void onUndoEnabled(boolean enabled) {
                findViewById(R.id.splash_undu_container).setEnabled(enabled);
                findViewById(R.id.splash_undo_view).setEnabled(enabled);
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onPosResetEnabled(boolean enabled) {
                findViewById(R.id.splash_pos_reset_container).setEnabled(enabled);
                findViewById(R.id.splash_pos_reset_view).setEnabled(enabled);
            }
        });
    }

    /**
     * Looks up the mode views and starts in add mode. Each mode handler clears every highlight
     * through resetModeSelection and then highlights the tapped one.
     */
    private void setupModeButtons() {
        bottomBar = findViewById(R.id.splash_bottom_bar);
        okContainer = findViewById(R.id.top_ok_container);
        moveLabel = findViewById(R.id.color_splash_moveControl_txtview);
        addLabel = findViewById(R.id.color_splash_add_txtview);
        subLabel = findViewById(R.id.color_splash_sub_txtview);
        moveIcon = findViewById(R.id.color_splash_moveControl);
        addIcon = findViewById(R.id.color_splash_add_imgview);
        subIcon = findViewById(R.id.color_splash_sub_imgview);
        findViewById(R.id.splash_add_linear).setSelected(true);
        if (splashView != null) {
            splashView.setAddMode(true);
        }
        // Add and erase only switch setAddMode. Because resetModeSelection also turns move mode
        // off, tapping either one leaves move mode.
        findViewById(R.id.splash_add_linear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.setAddMode(true);
                }
                resetModeSelection();
                addIcon.setSelected(true);
                addLabel.setTextColor(activeColor);
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "paint");
            }
        });
        findViewById(R.id.splash_sub_Linear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.setAddMode(false);
                }
                resetModeSelection();
                subIcon.setSelected(true);
                subLabel.setTextColor(activeColor);
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "erase");
            }
        });
        findViewById(R.id.splash_move_linear).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // The reset runs before setMoveMode(true). In the other order, the reset's
                // setMoveMode(false) would undo the choice.
                resetModeSelection();
                if (splashView != null) {
                    moveMode = true;
                    splashView.setMoveMode(moveMode);
                }
                moveIcon.setSelected(true);
                moveLabel.setTextColor(activeColor);
                Analytics.logEventDetail(ManualAdjustMaskActivity.this, "Cutout", "df", "move");
            }
        });

    }

    /**
     * splashView is set up first because later steps check it for null or call it directly.
     * setupLoadingView comes last, after which loadImage can use the overlay.
     */
    private void initUi() {
        setupSplashView();
        setupModeButtons();
        setupActionButtons();
        setupZoomButtons();
        setupBrushControls();
        // Shows the tip dialog at start when the AI pass failed and the tip has not yet been
        // handled.
        if(ManualAdjustMaskActivity.this.aiFailed && ManualAdjustMaskActivity.this.tipPending)
        {
            findViewById(R.id.tipDialog).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.tipDialogOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualAdjustMaskActivity.this.findViewById(R.id.tipDialog).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.backDialogCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualAdjustMaskActivity.this.findViewById(R.id.backDialog).setVisibility(View.GONE);
            }
        });

        // Confirming the back dialog frees the result bitmap the same way as the direct back path.
        // It keeps the shared bitmaps but returns result 294 instead of 293.
        findViewById(R.id.backDialogOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap b = splashView.getResultBitmap();
                if (b != null && !b.isRecycled() &&
                        b != originBitmap && b != maskBitmap) {
                    b.recycle();
                }
                recycleOnDestroy = false;
                setResult(294);
                finish();
            }
        });

        // Matches the dot brush that setupBrushControls selected through performClick.
        this.brushStyle = 4;
        setupLoadingView();
    }

    /**
     * Only finishes. Freeing the shared bitmaps is left to onDestroy, which follows
     * recycleOnDestroy.
     */
    private void exitActivity() {
        if(fromDoubleCut)
        {
            Analytics.logSimpleEvent("DoubleC_menucut_back");
        }
        finish();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }


    /**
     * In the cut-effect flow, the static originBitmap is required. A blank mask the size of the
     * origin is created when none exists, and both go to splashView. Otherwise the image is loaded
     * from imagePath when no origin exists, or reused with restoreMask filling a missing mask.
     */
    void loadImage() {
        if (fromCutEffect) {
            if (originBitmap != null && !originBitmap.isRecycled()) {
                if (maskBitmap == null || maskBitmap.isRecycled()) {
                    maskBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (ManualAdjustMaskActivity.this.splashView != null) {
                            ManualAdjustMaskActivity.this.splashView.setSrcBitmap(ManualAdjustMaskActivity.originBitmap, ManualAdjustMaskActivity.maskBitmap, ManualAdjustMaskActivity.this.viewHeight);
                            ManualAdjustMaskActivity.this.splashView.invalidate();
                        }
                        ManualAdjustMaskActivity.this.maskView.setVisibility(View.GONE);
                        ManualAdjustMaskActivity.this.okContainer.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // With no source image, the back button's handler is run. Since fromCutEffect is
                // true here, that handler either shows the back dialog or finishes with result
                // 293.
                Toast.makeText(ManualAdjustMaskActivity.this, "Please select an image!", Toast.LENGTH_LONG).show();
                findViewById(R.id.top_back_container).performClick();
            }
        } else {
            if (originBitmap == null || originBitmap.isRecycled()) {

                if (TextUtils.isEmpty(ManualAdjustMaskActivity.this.imagePath)) {
                    Toast.makeText(ManualAdjustMaskActivity.this, "Please select an image!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The overlay stays visible and OK hidden until a mask is shown.
                maskView.setVisibility(View.VISIBLE);
                okContainer.setVisibility(View.INVISIBLE);
                maskLabel.setText("Load image...");
                BitmapLoader.loadBitmap(ManualAdjustMaskActivity.this, Uri.parse(ManualAdjustMaskActivity.this.imagePath), 1440, new BitmapLoader.Callback() {
                    @Override
                    public void onLoaded(Bitmap loaded) {
                        if (loaded != null && !loaded.isRecycled()) {
                            // Trim so both dimensions are multiples of scaleFactor
                            int offsetWidth = loaded.getWidth();
                            int iOffsetHeight = loaded.getHeight();
                            int iWidth = offsetWidth - offsetWidth % ManualAdjustMaskActivity.this.scaleFactor;
                            int iHeight = iOffsetHeight - iOffsetHeight % ManualAdjustMaskActivity.this.scaleFactor;
                            // From here the two offset variables hold the remainders, not the
                            // original sizes, and the source rect starts at half of each.
                            offsetWidth = offsetWidth % ManualAdjustMaskActivity.this.scaleFactor;
                            iOffsetHeight = iOffsetHeight % ManualAdjustMaskActivity.this.scaleFactor;
                            if (offsetWidth > 0 || iOffsetHeight > 0) {
                                Bitmap bmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bmp);
                                Rect rectSrc = new Rect(offsetWidth / 2, iOffsetHeight / 2, iWidth, iHeight);
                                Rect rectDst = new Rect(0, 0, iWidth, iHeight);
                                canvas.drawBitmap(loaded, rectSrc, rectDst, null);
                                loaded.recycle();
                                loaded = bmp;
                            }
                            // The trimmed image becomes the shared origin before the cache lookup,
                            // so restoreMask and splashView see the same bitmap.
                            ManualAdjustMaskActivity.originBitmap = loaded;
                            final String path = CutoutUtils.getCachePath(ManualAdjustMaskActivity.this, ManualAdjustMaskActivity.this.imagePath);
                            File file = new File(path);
                            if (file.exists()) {
                                Bitmap decoded = null;
                                try {
                                    decoded = BitmapFactory.decodeFile(path);
                                    if (decoded != null && !decoded.isRecycled()) {
                                        if (ManualAdjustMaskActivity.maskBitmap != null && !ManualAdjustMaskActivity.maskBitmap.isRecycled()) {
                                            ManualAdjustMaskActivity.maskBitmap.recycle();
                                        }
                                        ManualAdjustMaskActivity.maskBitmap = decoded;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // A mask from the cache, or one left in the static field, is shown
                            // directly, and the return skips the auto-process path.
                            if (ManualAdjustMaskActivity.maskBitmap != null && !ManualAdjustMaskActivity.maskBitmap.isRecycled()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ManualAdjustMaskActivity.this.splashView != null) {
                                            ManualAdjustMaskActivity.this.splashView.setSrcBitmap(ManualAdjustMaskActivity.originBitmap, ManualAdjustMaskActivity.maskBitmap, ManualAdjustMaskActivity.this.viewHeight);
                                            ManualAdjustMaskActivity.this.splashView.invalidate();
                                        }
                                        ManualAdjustMaskActivity.this.maskView.setVisibility(View.GONE);
                                        ManualAdjustMaskActivity.this.okContainer.setVisibility(View.VISIBLE);
                                    }
                                });
                                return;
                            }
                            // With no mask, splashView is given the origin with the current
                            // maskBitmap. restoreMask then looks for the cached mask again or
                            // builds the scaled copy.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ManualAdjustMaskActivity.this.maskLabel.setText("Auto process ...");
                                    if (ManualAdjustMaskActivity.this.splashView != null) {
                                        ManualAdjustMaskActivity.this.splashView.setSrcBitmap(ManualAdjustMaskActivity.originBitmap, ManualAdjustMaskActivity.maskBitmap, ManualAdjustMaskActivity.this.viewHeight);
                                        ManualAdjustMaskActivity.this.splashView.invalidate();
                                    }
                                    ManualAdjustMaskActivity.this.restoreMask();
                                }
                            });
                        }
                    }
                });
            } else {
                // Origin already loaded: it is displayed at once, and restoreMask is needed only
                // when the mask is missing or recycled.
                if (splashView != null) {
                    splashView.setSrcBitmap(originBitmap, maskBitmap, viewHeight);
                }
                if (maskBitmap == null || maskBitmap.isRecycled()) {
                    restoreMask();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both must be set before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_manual_adjust);
        // An empty or missing "loca_image_uri" extra alone switches to the cut-effect flow, even
        // without the "From" extra.
        if (getIntent() != null) {
            this.imagePath = getIntent().getStringExtra("loca_image_uri");
            if (TextUtils.isEmpty(this.imagePath)) {
                this.fromCutEffect = true;
            }
        }
        if ("fromCutEffect".equals(getIntent().getStringExtra("From"))) {
            this.fromCutEffect = true;
        }
        this.selIndex = getIntent().getIntExtra("SelIndex", -1);
        // Example: a 2340 px screen at 3 px per dp loses 570 px, giving viewHeight 1770. This must
        // come before initUi, which sizes splashView from it.
        this.viewHeight = DisplayUtil.getScreenHeight(this) - DisplayUtil.dip2px(this, 190.0F);
        initUi();
        loadImage();
        // hasUserDrawn is reset after loadImage starts, so it starts false on each visit.
        hasUserDrawn = false;
        Analytics.logEvent(ManualAdjustMaskActivity.this, "CutoutEnter");


    }



    /**
     * splashView is told whether the shared bitmaps are being dropped. When they are, both are
     * recycled and the static fields are set to null, so later screens see them as absent instead
     * of recycled. workBitmap is freed in either case.
     */
    protected void onDestroy() {
        if (splashView != null) {
            splashView.release(recycleOnDestroy);
        }
        if (recycleOnDestroy) {
            recycleBitmap(originBitmap);
            recycleBitmap(maskBitmap);
            originBitmap = null;
            maskBitmap = null;
        }
        if (workBitmap != null && !workBitmap.isRecycled()) {
            workBitmap.recycle();
        }
        workBitmap = null;
        super.onDestroy();
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // An open tip dialog is closed first. Otherwise the back button handler
        // runs, so the hardware key and the on-screen button behave the same.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(findViewById(R.id.tipDialog).getVisibility() == View.VISIBLE)
            {
                findViewById(R.id.tipDialog).setVisibility(View.GONE);
            }else{
                findViewById(R.id.top_back_container).performClick();
            }
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Turns move mode off in splashView and unhighlights all three mode labels and icons. Each
     * caller then highlights the one it selected.
     */
    void resetModeSelection() {
        moveMode = false;
        splashView.setMoveMode(moveMode);
        moveLabel.setTextColor(inactiveColor);
        addLabel.setTextColor(inactiveColor);
        subLabel.setTextColor(inactiveColor);
        moveIcon.setSelected(false);
        addIcon.setSelected(false);
        subIcon.setSelected(false);
    }

    /**
     * Clears both brush highlights so that the caller can select exactly one.
     */
    void clearBrushSelection() {
        findViewById(R.id.splash_dot_paint_view).setSelected(false);
        findViewById(R.id.splash_sold_paint_view).setSelected(false);
    }

    private void checkWorkBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            boolean recycled = bitmap.isRecycled();
        }
    }


}
