package app.project.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the map so that the views inside a marker's info window can be touched: the map shows the
 * window as a picture, so this layout hands the touches on to the window's view itself.
 */
public class MapWrapperLayout extends FrameLayout {

    /**
     * Touch listener for a view inside an info window: shows the pressed background while the
     * finger is on the view and confirms a click when it is lifted there.
     */
    public abstract static class OnInfoWindowElemTouchListener implements View.OnTouchListener {

        protected final View view;
        protected final Drawable bgDrawableNormal;
        protected final Drawable bgDrawablePressed;
        protected Marker marker;
        protected boolean pressed;

        public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
            this.view = view;
            this.bgDrawableNormal = bgDrawableNormal;
            this.bgDrawablePressed = bgDrawablePressed;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
                    && event.getY() >= 0 && event.getY() <= view.getHeight();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (inside) {
                        pressed = true;
                        ViewCompat.setBackground(view, bgDrawablePressed);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!inside) {
                        release();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    boolean confirmed = pressed && inside;
                    release();
                    if (confirmed && marker != null) {
                        onClickConfirmed(view, marker);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    release();
                    break;
            }
            return false;
        }

        protected void release() {
            if (pressed) {
                pressed = false;
                ViewCompat.setBackground(view, bgDrawableNormal);
            }
        }

        protected abstract void onClickConfirmed(View v, Marker marker);
    }

    protected GoogleMap map;
    protected Marker marker;
    protected View infoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map) {
        this.map = map;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    /**
     * While a marker's info window is shown and laid out outside this view tree, each touch is first
     * offered to it, moved into the window's own coordinates.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (marker != null && marker.isInfoWindowShown() && infoWindow != null && infoWindow.getParent() == null
                && ViewCompat.isLaidOut(infoWindow)) {
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(-infoWindow.getLeft(), -infoWindow.getTop());
            handled = infoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }

}
