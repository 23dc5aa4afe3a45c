/*
 * Draws one dot per page, filling the dot of currentPage and outlining the rest. The page count
 * comes from a callback, not from the pager's adapter. setViewPager adds an internal listener to
 * the pager that updates currentPage, redraws, and forwards every event to the listener set with
 * setOnPageChangeListener. The view's size depends on the radius, the page count, the padding and
 * the stroke, so a new count is remeasured through setGetPagesCountCallback or requestLayout.
 */
package app.project.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page counted by the GetPagesCountCallback. The current page's dot is
 * filled, the others are outlined. Once bound to a pager it follows its pages and passes each page
 * event on to its own listener.
 */
public class CirclePageIndicator extends View {

    public interface GetPagesCountCallback {
        int getPagesCount();
    }

    protected ViewPager viewPager;
    protected ViewPager.OnPageChangeListener listener;
    protected GetPagesCountCallback getPagesCountCallback;
    protected int currentPage;

    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float radius;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are scaled by screen density: a 4dp radius and a 1dp outline. At density 2 that
        // gives an 8px radius and a 2px stroke.
        radius = 4 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(density);
    }

    public void setGetPagesCountCallback(GetPagesCountCallback callback) {
        getPagesCountCallback = callback;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageListener);
        // This is read from the pager when binding, so the right dot is filled before any page
        // event arrives.
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // This is set even without a pager, so the indicator can be driven directly. With a pager,
        // a resulting onPageSelected writes the same value.
        currentPage = item;
        invalidate();
    }

    protected int getPagesCount() {
        // Without a callback the count is 0: no dots are drawn, and only padding and stroke are
        // measured.
        return getPagesCountCallback != null ? getPagesCountCallback.getPagesCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPagesCount();
        // count dots of 2 radii plus count-1 gaps of 1 radius make (3*count-1) radii, plus one
        // stroke width. For example, 3 pages at radius 8 with stroke 2 give 66 plus padding. With
        // 0 pages this would go negative, which Math.max below prevents.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + (count * 3 - 1) * radius + strokePaint.getStrokeWidth());
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(Math.max(width, 0), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPagesCount();
        if (count <= 0) {
            return;
        }
        // Dots are 2 radii wide with 1 radius between them, centred in the view.
        float step = 3 * radius;
        float rowWidth = count * step - radius;
        // left is the centre of the first dot: the spare width inside the padding is split evenly
        // on both sides, then one radius is added to move from the dot's edge to its centre.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // A currentPage outside 0 to count-1 leaves every dot outlined.
            canvas.drawCircle(left + i * step, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    protected final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The page is stored before the redraw, so the next onDraw fills the newly selected
            // dot.
            currentPage = position;
            invalidate();
            if (listener != null) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

}
