/*
 * Shows the effects of one group, picked by groupIndex from the shared group list, as thumbnail
 * cells followed by one footer cell. getItemCount and getItemViewType must agree: for a group with
 * N > 0 effects, positions 0 to N-1 are effect cells and position N is the footer, while an empty
 * group yields no cells at all. Tapping a thumbnail records the selection and passes the effect
 * and its position to the registered listener. Tapping the footer's load-more view sets that
 * holder's loading flag and rebinds. After two seconds it asks EffectManagerNew for data, then
 * clears the flag and rebinds on either callback.
 */
package com.miribex.blendeffect.effect.cut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.spiral.EffectGroupRes;
import com.miribex.blendeffect.effect.spiral.EffectManagerNew;
import com.miribex.blendeffect.effect.spiral.EffectRes;

import java.util.List;

import app.image.DisplayUtil;
import imaging.ImageLoader;

public class EffectGalleryAdapter extends RecyclerView.Adapter {
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder: 0 builds an
     * effect cell, 1 builds the footer.
     */
    final private int typeItem = 0, typeLoadMore = 1;

    Context context;
    List<EffectGroupRes> groups;
    int groupIndex;
    EffectGalleryAdapter.OnItemClickListener listener;
    /**
     * -1 means nothing is selected yet; a thumbnail tap sets it, and binding uses it to find the
     * holder now showing the selected cell.
     */
    private int selectedPosition = -1;

    GalleryItemHolder selectedHolder;

    public EffectGalleryAdapter(Context context, int groupIndex, List<EffectGroupRes> groups) {
        this.context = context;
        this.groupIndex = groupIndex;
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        if (groups != null) {
            try {
                List<EffectRes> effectResList = groups.get(groupIndex).getEffectResList();
                int count = effectResList.size();
                // One extra slot for the footer, added only when the group has effects: 5 effects
                // give 6 cells, 0 effects give 0 cells and no footer.
                if (count > 0) ++count;
                return count;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            List<EffectRes> effectResList = groups.get(groupIndex).getEffectResList();
            // With 5 effects, position 5 is the footer and positions 0 to 4 are effect cells.
            if (effectResList.size() > 0 && position == effectResList.size()) {
                return typeLoadMore;
            }
        } catch (Exception e) {
            // If the lookup fails, the position is treated as the footer.
            e.printStackTrace();
            return typeLoadMore;
        }
        return typeItem;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GalleryItemHolder) {
            GalleryItemHolder itemHolder = (GalleryItemHolder) holder;
            // Holders are recycled, so rebinding the selected position repoints selectedHolder at
            // whichever holder shows it now.
            if (selectedPosition == position) {
                selectedHolder = itemHolder;
            }
            if (groups != null) {
                if (groups.get(groupIndex) == null || groups.get(groupIndex).getEffectResList() == null) {
                    return;
                }

                // Skips positions outside the effect list, so get() below stays in range.
                if (position < 0 || position >= groups.get(groupIndex).getEffectResList().size()) {
                    return;
                }
                EffectRes item = groups.get(groupIndex).getEffectResList().get(position);
                if (item != null) {
                    ImageLoader.load(item.getDisIconPath(), itemHolder.imageView, R.drawable.bg_placeholder);
                }

                // All three badges are cleared first because a recycled holder may still show its
                // previous item's badge. At most one is then shown, with rec before hot before
                // new.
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
        } else if (holder instanceof LoadMoreHolder) {
            LoadMoreHolder loadMoreHolder = (LoadMoreHolder) holder;
            loadMoreHolder.noMoreView.setVisibility(View.GONE);
            loadMoreHolder.loadMoreView.setVisibility(View.GONE);
            loadMoreHolder.loadMoreLine.setVisibility(View.GONE);
            loadMoreHolder.loadingView.setVisibility(View.GONE);
            if (groups != null) {
                // The footer shows "no more" once the group list is longer than the local group
                // count plus one. Otherwise it shows the loading view or the load-more views,
                // depending on the holder's flag. For example, a local count of 3 with 5 groups
                // shows "no more", and with 4 groups shows load-more.
                if (groups.size() > EffectManagerNew.getInstance(context).getLocalGroupsCount() + 1) {
                    loadMoreHolder.noMoreView.setVisibility(View.VISIBLE);
                } else {
                    if (loadMoreHolder.isLoading) {
                        loadMoreHolder.loadingView.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreHolder.loadMoreView.setVisibility(View.VISIBLE);
                        loadMoreHolder.loadMoreLine.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // With no group list at all, the footer always shows "no more".
                loadMoreHolder.noMoreView.setVisibility(View.VISIBLE);

            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == typeLoadMore) {
            return new LoadMoreHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_gallery_recycler_item_bottom, parent, false));
        } else {
            return new GalleryItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_gallery_recycler_item, parent, false));
        }
    }

    class GalleryItemHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView nameView;
        View recView, newView, hotView;

        public GalleryItemHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgView);
            nameView = itemView.findViewById(R.id.txt_name);
            hotView = itemView.findViewById(R.id.img_hot);
            newView = itemView.findViewById(R.id.img_new);
            recView = itemView.findViewById(R.id.img_rec);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 while the holder is not bound to a position;
                    // it is stored as the selection, but the range check below keeps it from
                    // reaching the listener.
                    final int position = getAdapterPosition();
                    selectedHolder = GalleryItemHolder.this;
                    selectedPosition = position;
                    EffectRes item = null;
                    // groupIndex and position are both bounds-checked, so the listener is only
                    // called with an existing effect.
                    if (groups != null && groups.size() > 0 && groups.size() > groupIndex && groupIndex >= 0) {
                        List<EffectRes> effectResList = groups.get(groupIndex).getEffectResList();
                        if (effectResList != null && effectResList.size() > 0) {
                            if (position >= 0 && position < effectResList.size()) {
                                item = effectResList.get(position);
                                if (listener != null) {
                                    listener.onItemClick(item, position);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    class LoadMoreHolder extends RecyclerView.ViewHolder {
        View noMoreView, loadMoreView, loadMoreLine;
        View loadingView;
        /**
         * Each footer holder has its own flag; onBindViewHolder reads it to choose between the
         * loading view and the load-more views.
         */
        boolean isLoading = false;

        public LoadMoreHolder(@NonNull View itemView) {
            super(itemView);
            noMoreView = itemView.findViewById(R.id.txt_nomore);
            loadMoreView = itemView.findViewById(R.id.txt_load_more);
            loadMoreLine = itemView.findViewById(R.id.txt_load_more_line);
            loadingView = itemView.findViewById(R.id.view_loading);
            // screen width minus 30dp margin, height kept at a fixed ratio
            int width = DisplayUtil.getScreenWidth(context) - DisplayUtil.dip2px(context, 30.0f);
            itemView.getLayoutParams().width = width;
            // For example, a 1080 px wide screen at density 3 subtracts 90 px, giving a width of
            // 990 and a height of 217.
            itemView.getLayoutParams().height = (int) (width * 0.22f);
            loadMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isLoading = true;
                    notifyDataSetChanged();       //loading icon
                    // The fetch starts two seconds after the tap, posted through the view's
                    // message queue, while the loading view stays visible.
                    loadMoreView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EffectManagerNew.getInstance(context).getData(context, new EffectManagerNew.OnlineDataCallBack() {
                                @Override
                                public void getDataSuc() {
                                    // Both outcomes clear the flag and rebind, so the footer goes
                                    // back to load-more, or switches to "no more" if the group
                                    // list has grown past the limit.
                                    isLoading = false;
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void getDataError() {
                                    isLoading = false;
                                    notifyDataSetChanged();
                                    if (null != context) {
                                        Toast.makeText(context, "Internet error, please check and try again", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }, 2000);

                }
            });

        }
    }

    public void reset() {

    }

    public void setOnItemClickListener(EffectGalleryAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped effect and its adapter position, only for positions inside the current
     * group's list.
     */
    public interface OnItemClickListener {
        void onItemClick(EffectRes effectRes, int position);
    }
}
