package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A PagerTitleStrip that underlines the current page's title with a coloured bar and turns a tap
 * on the previous or next title into a page change. Like PagerTitleStrip, it must be a direct
 * child of its ViewPager, and the titles come from the adapter's getPageTitle. It sits in this
 * package to reach PagerTitleStrip's package-private mPager and updateTextPositions.
 */
public class PLPagerTabStrip extends PagerTitleStrip {
    private final Paint indicatorPaint = new Paint();
    private int indicatorHeight;

    public PLPagerTabStrip(Context context) {
        this(context, null);
    }

    public PLPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setTabIndicatorHeight((int) (3 * getResources().getDisplayMetrics().density));
    }

    public void setTabIndicatorColorResource(int resId) {
        indicatorPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    /**
     * The bar is drawn in the bottom padding, which is widened to hold it.
     */
    public void setTabIndicatorHeight(int height) {
        indicatorHeight = height;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), Math.max(getPaddingBottom(), height));
        invalidate();
    }

    @Override
    void updateTextPositions(int position, float positionOffset) {
        super.updateTextPositions(position, positionOffset);
        // The titles move while the pager scrolls, so the bar under the middle one moves too.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Children 0, 1 and 2 are the previous, current and next titles.
        View current = getChildAt(1);
        canvas.drawRect(current.getLeft(), getHeight() - indicatorHeight, current.getRight(), getHeight(), indicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap left of the current title shows the previous page, right of it the next.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            View current = getChildAt(1);
            if (event.getX() < current.getLeft()) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            } else if (event.getX() > current.getRight()) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        }
        return true;
    }
}
