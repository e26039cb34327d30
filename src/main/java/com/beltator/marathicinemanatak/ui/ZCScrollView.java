package com.beltator.marathicinemanatak.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells the registered handler, with an empty message, each time the user
 * scrolls to the bottom of its content.
 */
public class ZCScrollView extends ScrollView {

	private Handler handler;

	public ZCScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A ScrollView holds a single child, so the last child is the whole content.
		View content = getChildAt(getChildCount() - 1);
		// Fires only while scrolling down and once the visible bottom reaches the content's
		// bottom. Example: height 800 and content bottom 2000 fire at t = 1200.
		if (handler != null && content != null && t > oldt && t + getHeight() >= content.getBottom()) {
			handler.sendEmptyMessage(0);
		}
	}
}
