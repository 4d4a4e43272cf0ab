/*
 * Shows a flat list of effect thumbnails and marks the selected one with a mask view. The
 * selection is kept both as selectedPosition and as selectedHolder, and binding and tapping keep
 * them in step by hiding the old holder's mask before showing the new one. Taps on effects of type
 * Gallery go to the listener without moving the selection. Callers can read or move the selection
 * through getSelectedPos and setSelectedPosition.
 */
package com.miribex.blendeffect.effect.cut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.spiral.EffectRes;

import java.util.List;

import imaging.ImageLoader;

public class EffectListAdapter extends RecyclerView.Adapter {
    Context context;
    List<EffectRes> items;
    ItemHolder selectedHolder;
    OnItemClickListener listener;
    boolean busy = false;
    int lastPosition = 0;
    /**
     * -1 means no mask is shown until a tap or setSelectedPosition picks a cell.
     */
    private int selectedPosition = -1;

    public EffectListAdapter(Context context, List<EffectRes> items) {
        this.context = context;
        this.items = items;
    }

    public int getSelectedPos() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds every cell so the mask moves to the new position and leaves the old one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;

        if (selectedPosition == position) {
            // The previously selected holder's mask is hidden first, since that holder may now be
            // bound to another position.
            if(selectedHolder != null)
                selectedHolder.maskView.setVisibility(View.INVISIBLE);
            selectedHolder = itemHolder;
            selectedHolder.maskView.setVisibility(View.VISIBLE);
        } else {
            itemHolder.maskView.setVisibility(View.GONE);
        }
        // Any exception while reading the item or loading its icon is logged, and binding ends
        // there.
        try {
            if (items != null) {
                EffectRes item = items.get(position);
                ImageLoader.load(item.getIconPath(), itemHolder.imageView, R.drawable.bg_placeholder_90);
                // Badges are cleared before one is chosen, rec before hot before new, so recycled
                // cells drop stale badges.
                itemHolder.hotView.setVisibility(View.GONE);
                itemHolder.newView.setVisibility(View.GONE);
                itemHolder.recView.setVisibility(View.GONE);
                if (item.isRec()) {
                    itemHolder.recView.setVisibility(View.VISIBLE);
                } else if (item.isHot()) {
                    itemHolder.hotView.setVisibility(View.VISIBLE);
                } else if (item.isNew()) {
                    itemHolder.newView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getLastPosition() {
        return lastPosition;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.spiral_recycler_item, parent, false));
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView maskView;
        View recView, newView, hotView;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgView);
            maskView = itemView.findViewById(R.id.maskImgView);
            hotView = itemView.findViewById(R.id.img_hot);
            newView = itemView.findViewById(R.id.img_new);
            recView = itemView.findViewById(R.id.img_rec);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 while the holder is unbound, which the range check below rejects.
                    final int position = getAdapterPosition();
                    if (items == null) {
                        return;
                    }
                    if (position < 0 || position >= items.size()) {
                        return;
                    }
                    EffectRes item = items.get(position);
                    // Gallery entries act as plain actions: the mask and selectedPosition stay
                    // where they were, but the listener is still called.
                    if (!item.getType().equals(EffectRes.Type.Gallery)) {
                        if (selectedHolder != null) {
                            selectedHolder.maskView.setVisibility(View.INVISIBLE);
                            busy = false;
                        }
                        selectedHolder = ItemHolder.this;
                        selectedHolder.maskView.setVisibility(View.VISIBLE);
                        selectedPosition = position;
                    }
                    if (listener != null) {
                        listener.onItemClick(item, position);
                    }
                }
            });
        }
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(EffectRes effectRes, int position);
    }

}
