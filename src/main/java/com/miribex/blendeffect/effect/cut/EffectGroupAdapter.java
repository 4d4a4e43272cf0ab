/*
 * Shows one tab per effect group and highlights the tab at selectedPosition. The selection changes
 * either through selectPosition from outside or through a tab tap, and both rebind the whole list
 * so only one tab gets the selected background. A tap reports the tapped position to the listener,
 * with a null effect argument.
 */
package com.miribex.blendeffect.effect.cut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.spiral.EffectGroupRes;
import com.miribex.blendeffect.effect.spiral.EffectRes;

import java.util.List;

public class EffectGroupAdapter extends RecyclerView.Adapter {

    Context context;
    OnTabClickListener listener;
    List<EffectGroupRes> groups;
    boolean compact;

    /**
     * Starts at 0, so the first tab is highlighted before any tap.
     */
    private int selectedPosition = 0;
    TabHolder selectedHolder;

    public EffectGroupAdapter(Context context, boolean compact, List<EffectGroupRes> groups) {
        this.context = context;
        this.compact = compact;
        this.groups = groups;
    }

    public void selectPosition(int position){
        selectedPosition = position;
        // The value is always stored, but the rebind happens only for an index inside the group
        // list. An out-of-range value leaves no tab highlighted at the next bind.
        if (groups != null && position > -1 && position < groups.size()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (groups != null) {
            return groups.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TabHolder tabHolder = (TabHolder) holder;
        // Both branches set a background because recycled holders would otherwise keep a previous
        // tab's highlight.
        if (selectedPosition == position) {
            selectedHolder = tabHolder;
            tabHolder.label.setBackgroundResource(R.drawable.btn_gallery_topitembg_select);
        } else {
            tabHolder.label.setBackgroundResource(R.drawable.btn_gallery_topitembg);
        }
        // The label text is set only for groups that have at least one effect; others show none.
        if (groups != null&&  position  < groups.size() && !groups.get(position).getEffectResList().isEmpty()) {
            tabHolder.label.setText(groups.get(position).getName());
        } else {
            tabHolder.label.setText("");
        }
    }

    public void reset() {

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TabHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_gallery_top_item, parent, false));
    }

    class TabHolder extends RecyclerView.ViewHolder {
        TextView label;

        public TabHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.txt_main);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    selectedHolder = TabHolder.this;
                    selectedPosition = position;
                    // A full rebind clears the highlight on the previously selected tab and
                    // applies it to the tapped one.
                    notifyDataSetChanged();
                    if (listener != null) {
                        // The listener gets only the position; callers map it back to a group
                        // themselves.
                        listener.onTabClick(null, position);
                    }
                }
            });
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    public interface OnTabClickListener {
        void onTabClick(EffectRes effectRes, int position);
    }

}
