/*
 * setViewPager builds one clickable tab per adapter page inside TabStrip and listens to the pager,
 * so a tap moves the pager and a page change moves the indicator and scrolls the tab into view.
 * TabStrip draws the indicator itself after its children, from the selected position and the
 * colorizer. setCustomTabView must come before setViewPager, since the tab layout is inflated
 * there.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.welmevio.solemwf.activities.MainActivity;

/**
 * Tab strip above a ViewPager: child 0 is a LinearLayout holding one tab per page, inflated from
 * the custom tab layout, with the page icon in its ImageView. A tap selects the page and the
 * colorizer's colour draws the indicator under the selected tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Converted to pixels by screen density in TabStrip: at density 2.0 the indicator is 6 px
     * tall.
     */
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private int mTabViewLayoutId;
    private int mTabViewImageViewId;
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;
    private final TabStrip mTabStrip;

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mTabStrip.setSelectedPosition(position);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                // Scrolls so the selected tab's left edge is at this view's left edge, as far as
                // the scroll range allows.
                smoothScrollTo(tab.getLeft(), 0);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the strip be at least as wide as this view, which distributeEvenly
        // needs for its weights to share the width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int viewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewImageViewId = viewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Rebuilds the tabs from the pager's adapter; it may be called again after a new adapter was
     * set on the same pager.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detached from the previous pager so its page changes no longer move this strip.
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        // Tabs are cleared before the null checks, so a null pager or adapter leaves an empty
        // strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mPageChangeListener);

        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating with the strip as parent, not attached, gives the tab
            // LinearLayout.LayoutParams, which the cast below relies on.
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            // Only MainActivity's PagerAdapter supplies icons; for any other adapter the tab keeps
            // the image from its layout.
            if (adapter instanceof MainActivity.PagerAdapter) {
                ImageView imageView = tabView.findViewById(mTabViewImageViewId);
                imageView.setImageDrawable(((MainActivity.PagerAdapter) adapter).getPageIcon(i));
            }
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 gives every tab an equal share of the strip's width.
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        // Puts the indicator under the page already showing, without waiting for a page change.
        mTabStrip.setSelectedPosition(viewPager.getCurrentItem());
    }

    private static class TabStrip extends LinearLayout {

        private final Paint mPaint = new Paint();
        private final int mThickness;
        private TabColorizer mColorizer;
        private int mSelectedPosition;

        TabStrip(Context context) {
            super(context);
            mThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void setSelectedPosition(int position) {
            mSelectedPosition = position;
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // getChildAt returns null for a position with no tab, so nothing is drawn before tabs
            // exist.
            View selected = getChildAt(mSelectedPosition);
            if (selected == null || mColorizer == null) {
                return;
            }
            mPaint.setColor(mColorizer.getIndicatorColor(mSelectedPosition));
            // Drawn after super.dispatchDraw so the bar lies over the tabs, spanning the selected
            // tab's width along the bottom mThickness pixels.
            canvas.drawRect(selected.getLeft(), getHeight() - mThickness, selected.getRight(), getHeight(), mPaint);
        }
    }
}
