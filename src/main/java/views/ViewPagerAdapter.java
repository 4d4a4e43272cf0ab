/*
 * Hands the pager the same View objects it was given. instantiateItem attaches a page and returns
 * it as that page's key, and destroyItem detaches it. isViewFromObject matches views by identity.
 */
package views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager over a fixed list of ready-made page views.
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * Held as passed, not copied, so the caller's list decides getCount.
     */
    private final List<View> pages;

    public ViewPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages.get(position);
        // addView throws if the view already has a parent, so each page must have been removed by
        // destroyItem before it is added again.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
