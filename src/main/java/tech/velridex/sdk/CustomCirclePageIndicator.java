/*
 * A circle page indicator that takes no touch input: swipeable is private, starts false and is
 * never set, so onTouchEvent always returns false and the base class's touch handling never runs.
 */
package tech.velridex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

public class CustomCirclePageIndicator extends CirclePageIndicator {
	
	private boolean swipeable = false;
	
	public CustomCirclePageIndicator(Context context) {
	
		super(context);
	}
	public CustomCirclePageIndicator(Context context, AttributeSet attrs) {
	
		super(context, attrs);
	}
	public CustomCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
	
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		
	    if (swipeable)
	    {
	        return super.onTouchEvent(ev);
	    }
	    else
	    {
	        return false;
	    }
	}
	
}
