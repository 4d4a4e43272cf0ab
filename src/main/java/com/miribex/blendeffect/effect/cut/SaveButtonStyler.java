/*
 * Binds the save button from the activity's layout and reads a remote config string for its style.
 * applyButtonStyle binds the button first, so saveButton is set before the style is read.
 */
package com.miribex.blendeffect.effect.cut;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.backgrounderaser.cutout.photoeditor.R;

public class SaveButtonStyler {
    View saveButton;

    private void applyStyleFromConfig(Activity activity) {
        // The config key is looked up exactly as written here.
        String style = services.ConfigManager.getString("save_btton_style");
        Log.d("save_button_style", "save_button_style: " + style);
        try {
            // A missing or non-numeric style value makes parseInt throw, and the exception is only
            // printed.
            int n = Integer.parseInt(style);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void applyButtonStyle(Activity activity) {
        bindSaveButton(activity);
        applyStyleFromConfig(activity);
    }

    private void bindSaveButton(Activity activity) {
        // findViewById returns null when the activity's layout has no view with this id.
        saveButton = activity.findViewById(R.id.btn_top_ok_style_0);
    }


}
