/*
 * Horizontal scroller that, when a touch ends or is cancelled, snaps to the nearest whole page.
 */
package com.synerio.recargadobleacuba.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/** A HorizontalScrollView of pageCount pages, each pageWidth wide, that settles on a whole page. */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    private final int mPageCount;
    private final int mPageWidth;

    public CustomHorizontalScrollView(Context context, int pageCount, int pageWidth) {
        super(context);
        mPageCount = pageCount;
        mPageWidth = pageWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getAction();
        // A zero page width skips snapping, which also avoids dividing by zero.
        if (mPageWidth > 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // Rounds to the nearest page and clamps. With width 300 and scrollX 460, (460+150)/300
            // is 2, giving 600; with only two pages it clamps to page 1, giving 300.
            int page = Math.max(0, Math.min(mPageCount - 1, (getScrollX() + mPageWidth / 2) / mPageWidth));
            smoothScrollTo(page * mPageWidth, 0);
            return true;
        }
        return handled;
    }
}
