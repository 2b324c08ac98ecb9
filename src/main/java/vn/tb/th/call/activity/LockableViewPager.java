/*
 * Both touch paths return false while swipeDisabled is set, so the pager neither steals a drag
 * from its children nor pages itself; otherwise ViewPager behaves as usual. The flag stays until
 * disableSwipe is called again.
 */
package vn.tb.th.call.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes while rows of a page are selected.
 */
public class LockableViewPager extends ViewPager {
    private boolean swipeDisabled;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableSwipe(boolean disable) {
        swipeDisabled = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeDisabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeDisabled && super.onTouchEvent(ev);
    }
}
