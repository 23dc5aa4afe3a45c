package app.project.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The first child fills the layout. The second child is a panel at the bottom that slides up over
 * it. Collapsed, the panel shows its minimum height; expanded, all of it. The slide offset runs
 * from 0 (collapsed) to 1 (expanded) over the slide range, and anchor points are offsets between.
 * A drag settles at the nearest of collapsed, the anchors and expanded.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    protected static final float ANCHOR_TOLERANCE = 0.001f;

    public interface SlideRangeComputedListener {
        void onSlideRangeComputed(int slideRange, boolean firstLayout);
    }

    /**
     * Hears where the panel comes to rest.
     */
    public static class SimplePanelSlideListener {
        public void onPanelCollapsed(View panel) {}
        public void onPanelAnchored(View panel, float anchorPoint) {}
        public void onPanelExpanded(View panel) {}
    }

    protected final ViewDragHelper dragHelper;
    protected SlideRangeComputedListener slideRangeComputedListener;
    protected SimplePanelSlideListener panelSlideListener;
    protected final List<Float> anchorPoints = new ArrayList<>();
    protected int minimumHeight;
    protected int slideRange;
    // Current offset of the panel, and the offset it is settling to
    protected float slideOffset;
    protected float targetOffset;
    protected boolean firstLayout = true;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public static boolean isAnchorPointsEquals(float a, float b) {
        return Math.abs(a - b) < ANCHOR_TOLERANCE;
    }

    public void setSlideRangeComputedListener(SlideRangeComputedListener listener) {
        slideRangeComputedListener = listener;
        requestLayout();
    }

    public void setPanelSlideListener(SimplePanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public void setAnchorPoints(List<Float> points) {
        anchorPoints.clear();
        anchorPoints.addAll(points);
    }

    public void setSlideableViewMinimumHeight(int px) {
        minimumHeight = px;
        requestLayout();
    }

    /**
     * Slides the panel to the given offset: an anchor point, 1 (expanded) or 0 (collapsed). Before
     * the first layout the offset is kept and applied when the panel is laid out.
     */
    public void expandPane(float anchor) {
        targetOffset = anchor;
        View panel = getPanel();
        if (panel != null && ViewCompat.isLaidOut(this)
                && dragHelper.smoothSlideViewTo(panel, panel.getLeft(), topFor(anchor))) {
            ViewCompat.postOnAnimation(this, settleRunnable);
        } else if (dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            // aborting ends in STATE_IDLE, which applies targetOffset
            dragHelper.abort();
        } else {
            applyOffset(anchor);
        }
    }

    protected View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    protected int collapsedTop() {
        return getMeasuredHeight() - minimumHeight;
    }

    protected int topFor(float offset) {
        return collapsedTop() - (int) (offset * slideRange);
    }

    protected float offsetFor(int top) {
        return slideRange > 0 ? (float) (collapsedTop() - top) / slideRange : 0f;
    }

    protected void computeSlideRange() {
        View panel = getPanel();
        slideRange = panel != null ? Math.max(0, panel.getMeasuredHeight() - minimumHeight) : 0;
    }

    /**
     * Puts the panel at the offset and tells the listener where it rests.
     */
    protected void applyOffset(float offset) {
        slideOffset = offset;
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        if (ViewCompat.isLaidOut(this)) {
            ViewCompat.offsetTopAndBottom(panel, topFor(offset) - panel.getTop());
            invalidate();
        }
        if (panelSlideListener != null) {
            if (offset <= 0f) {
                panelSlideListener.onPanelCollapsed(panel);
            } else if (offset >= 1f) {
                panelSlideListener.onPanelExpanded(panel);
            } else {
                panelSlideListener.onPanelAnchored(panel, offset);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int parentHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // the first child fills the layout, the panel keeps its own height
            int childHeightSpec = i == 0 ? parentHeightSpec
                    : getChildMeasureSpec(parentHeightSpec, 0, child.getLayoutParams().height);
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        computeSlideRange();
        // the listener hears the range once the panel has a height to slide
        if (slideRangeComputedListener != null && slideRange > 0) {
            boolean first = firstLayout;
            firstLayout = false;
            slideRangeComputedListener.onSlideRangeComputed(slideRange, first);
            // the listener may have changed the minimum height
            computeSlideRange();
        }
        int width = r - l;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, b - t);
        }
        View panel = getPanel();
        if (panel != null) {
            int top = topFor(slideOffset);
            panel.layout(0, top, width, top + panel.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return getPanel() != null && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (panel == null) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE
                || dragHelper.isViewUnder(panel, (int) ev.getX(), (int) ev.getY());
    }

    /**
     * Moves a settling panel one animation frame on; settling ends in STATE_IDLE.
     */
    protected final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
            }
        }
    };

    protected class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getPanel();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(topFor(1f), Math.min(collapsedTop(), top));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            slideOffset = offsetFor(top);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // settle at the nearest rest point
            float offset = offsetFor(releasedChild.getTop());
            float nearest = Math.abs(offset) <= Math.abs(1f - offset) ? 0f : 1f;
            for (float anchor : anchorPoints) {
                if (Math.abs(offset - anchor) < Math.abs(offset - nearest)) {
                    nearest = anchor;
                }
            }
            targetOffset = nearest;
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(nearest))) {
                ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, settleRunnable);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                applyOffset(targetOffset);
            }
        }
    }

}
