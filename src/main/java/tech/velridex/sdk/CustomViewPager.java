/*
 * Lets the SDK's pager be locked so pages change only through code: while swipeable is false, both
 * touch hooks return false before ViewPager sees the event, so no drag starts and no touch is used
 * up.
 */
package tech.velridex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages change by swiping only when swipeable is set.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipeable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: with swipeable false the parent's interception is never called, so child
        // views get every touch.
        return swipeable && super.onInterceptTouchEvent(ev);
    }
}
