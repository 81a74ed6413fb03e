/*
 * A ScrollView that tells optional listeners when scrolling lands exactly at the bottom of its
 * last child or back at the top. Each check runs on every scroll change, before the normal
 * ScrollView handling.
 */
package net.dorrilin.rowland;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PLScrollView extends ScrollView {
	
	public static interface onBottomReachedListener {
		public void onBottomReached();
	}
	
	public static interface onTopReachedListener {
		
		public void onTopReached();
	}
	
	onBottomReachedListener bottom = null;
	onTopReachedListener top = null;
	boolean atBottom = false, atTop = true;

	public PLScrollView(Context context) {
		super(context);
	}
	
	public PLScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PLScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int newT, int oldl, int oldT) {
		
		if (bottom != null) {
			
			// The last child's bottom edge is compared with the visible bottom. For example,
			// height 800 with scroll 1200 reaches a child ending at 2000.
			int childBottom = getChildAt(getChildCount() - 1).getBottom();
			int scrollViewBottom = getHeight() + newT;
			
			// The test is exact equality, so the callback fires only when a scroll step lands
			// precisely on the end. It can fire again on every later scroll change that lands
			// there.
			if (scrollViewBottom == childBottom) {
				
				bottom.onBottomReached();
				
			}
		}
		
		if (top != null) {
			
			// Fires on each scroll change whose new offset is 0.
			if (newT == 0)
				top.onTopReached();
		}
		
		super.onScrollChanged(l, newT, oldl, oldT);
	}
	
	public void setOnBottomReachedListener(onBottomReachedListener listener) {
		bottom = listener;
	}
	
	public void setOnTopReachedListener(onTopReachedListener listener) {
		top = listener;
	}
}
