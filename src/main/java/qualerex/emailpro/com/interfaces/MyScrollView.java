package qualerex.emailpro.com.interfaces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    /**
     * Leaves multi-touch gestures to the children instead of scrolling.
     */
    public boolean onInterceptTouchEvent(final MotionEvent ev) {

        boolean result;

        // With two or more pointers the gesture is left to the children; single-pointer events
        // scroll as usual.
        if (ev.getPointerCount() > 1) {
// Multi-touch: keep the parent from intercepting and don't intercept here either
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // Returning false keeps the event with the child under the touch.
            result = false;
        } else
            result = super.onInterceptTouchEvent(ev);

        return result;

    }
}
