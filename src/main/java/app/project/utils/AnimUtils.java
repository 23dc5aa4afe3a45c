/*
 * Animates views so they either collapse to zero height while fading out, or expand from zero to
 * their natural height while fading in, using nineoldandroids animator sets. A static weak map
 * keeps at most one live wrap per view. A repeated call of the same kind returns the running
 * animator, and a call of the opposite kind cancels it first. Each wrap removes its own map entry
 * when its set ends. The immediate variants cancel any wrap and set the final visibility without
 * animating.
 */
package app.project.utils;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class AnimUtils {

    public static final int DEFAULT_DURATION = 250;

    /**
     * Both keys and values are weak, so a collected view or wrap simply drops out, and every
     * lookup treats a cleared reference the same as a missing entry.
     */
    protected static final WeakHashMap<View, WeakReference<AnimatorWrap>> animatorWrapMap = new WeakHashMap<View, WeakReference<AnimatorWrap>>();

    /**
     * Subclasses fill animatorSet in their constructors, and collapse and expand use instanceof on
     * the subclass to tell which kind of animation is live for a view.
     */
    protected static class AnimatorWrap {

        protected AnimatorSet animatorSet;

        public AnimatorWrap() {
            animatorSet = new AnimatorSet();
        }

        public AnimatorSet getAnimator() {
            return animatorSet;
        }

        public void start() {
            animatorSet.start();
        }

        public void cancel() {
            animatorSet.cancel();
        }

        public void addListener(Animator.AnimatorListener listener) {
            animatorSet.addListener(listener);
        }

    }

    public static Animator collapse(final View v) {
        return collapse(v, DEFAULT_DURATION);
    }

    public static Animator collapse(final View v, int duration) {

        // Stays null when v is already GONE, so callers must handle a null return.
        Animator result = null;

        if (v.getVisibility() != View.GONE) {

            WeakReference<AnimatorWrap> animatorWrapRef = animatorWrapMap.get(v);
            AnimatorWrap animatorWrap = animatorWrapRef != null ? animatorWrapRef.get() : null;

            if (animatorWrap != null) {
                // A collapse already running for v is reused as it is, so the duration passed here
                // is ignored in that case.
                if (animatorWrap instanceof CollapseAnimator) {
                    result = animatorWrap.getAnimator();
                } else {
                    // The old wrap is cancelled before the new wrap is stored in the map, so the
                    // old wrap's end listener, which removes v's entry, cannot delete the new
                    // entry.
                    animatorWrap.cancel();
                }
            }

            if (result == null) {

                animatorWrap = new CollapseAnimator(v, duration);
                // This listener is attached to the whole set, so it fires once the set ends,
                // including by cancel, and clears v's entry so a later call starts fresh.
                animatorWrap.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatorWrapMap.remove(v);
                    }
                });
                animatorWrapMap.put(v, new WeakReference<AnimatorWrap>(animatorWrap));

                animatorWrap.start();
                result = animatorWrap.getAnimator();

            }

        }

        return result;

    }

    /**
     * Cancelling a running expand also runs its end listener. The entry is then removed even if
     * the reference was already cleared, and v ends GONE either way.
     */
    public static void collapseImmediately(View v) {

        WeakReference<AnimatorWrap> animatorWrapRef = animatorWrapMap.get(v);
        if (animatorWrapRef != null) {

            AnimatorWrap animatorWrap = animatorWrapRef.get();

            if (animatorWrap != null) {
                animatorWrap.cancel();
            }

            animatorWrapMap.remove(v);

        }

        v.setVisibility(View.GONE);

    }

    protected static class CollapseAnimator extends AnimatorWrap {

        public CollapseAnimator(final View v, int duration) {

            // Starts from the last measured height, so a view stopped mid-expand shrinks from
            // wherever its layout left it. For example, a measured height of 300 px at the default
            // duration goes from 300 to 0 over 250 ms, while alpha goes from its current value to
            // 0.
            ValueAnimator heightAnimator = ValueAnimator.ofInt(v.getMeasuredHeight(), 0);

            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    v.requestLayout();
                }
            });

            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // After hiding, the height is restored to WRAP_CONTENT, so the view shows at
                    // its natural size when it is made visible again.
                    v.setVisibility(View.GONE);

                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    v.requestLayout();

                }
            });

            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(v, "alpha", ViewHelper.getAlpha(v), 0.0f),
                    heightAnimator
            );

            animatorSet.setDuration(duration);

        }

    }

    public static Animator expand(final View v) {
        return expand(v, DEFAULT_DURATION);
    }

    public static Animator expand(final View v, int duration) {

        Animator result = null;

        WeakReference<AnimatorWrap> animatorWrapRef = animatorWrapMap.get(v);

        AnimatorWrap animatorWrap = animatorWrapRef != null ? animatorWrapRef.get() : null;

        if (animatorWrap != null) {
            if (animatorWrap instanceof ExpandAnimator) {
                result = animatorWrap.getAnimator();
            } else {
                animatorWrap.cancel();
            }
        }

        // A new expand starts when v is not visible or when some wrap was live. A running expand
        // has already set result and is skipped below, so the second case covers a just-cancelled
        // collapse on a view that is still VISIBLE. Null is returned when v is visible and idle.
        if (v.getVisibility() != View.VISIBLE || animatorWrap != null) {

            if (result == null) {

                animatorWrap = new ExpandAnimator(v, duration);
                animatorWrap.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatorWrapMap.remove(v);
                    }
                });
                animatorWrapMap.put(v, new WeakReference<AnimatorWrap>(animatorWrap));

                animatorWrap.start();
                result = animatorWrap.getAnimator();

            }

        }

        return result;

    }

    public static void expandImmediately(View v) {

        WeakReference<AnimatorWrap> animatorWrapRef = animatorWrapMap.get(v);
        if (animatorWrapRef != null) {

            AnimatorWrap animatorWrap = animatorWrapRef.get();

            if (animatorWrap != null) {
                animatorWrap.cancel();
            }

            animatorWrapMap.remove(v);

        }

        v.setVisibility(View.VISIBLE);

    }

    protected static class ExpandAnimator extends AnimatorWrap {

        /**
         * Kept so that start can reset the view's height and visibility before running the set.
         */
        protected View animatedView;

        public ExpandAnimator(final View v, int duration) {

            animatedView = v;

            // Measures at the parent's current width, exactly, and with unbounded height to get
            // the natural content height. This needs v to have a View parent that has already been
            // laid out, because a parent width of 0 measures v at zero width.
            v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            ValueAnimator heightAnimator = ValueAnimator.ofInt(0, v.getMeasuredHeight());

            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    v.requestLayout();
                }
            });

            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    v.requestLayout();

                }
            });

            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f),
                    heightAnimator
            );

            animatorSet.setDuration(duration);

        }

        @Override
        public void start() {

            // The height is set to 0 before VISIBLE so the view does not show at full size before
            // the first update. A cancelled collapse would otherwise have left it at WRAP_CONTENT.
            animatedView.getLayoutParams().height = 0;
            animatedView.setVisibility(View.VISIBLE);

            super.start();

        }

    }

}
