/*
 * Dims the text view to half opacity while a finger is down and restores full opacity on release
 * or cancel. TextView still handles every touch.
 */
package com.ixdera.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 按下时变暗、抬起时恢复的TextView
 */
public class EnableDownTextView extends TextView {

	public EnableDownTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setAlpha(0.5f);
			break;
		case MotionEvent.ACTION_UP:
		// Cancel also restores opacity, so a gesture taken over by a parent does not leave the
		// view dimmed.
		case MotionEvent.ACTION_CANCEL:
			setAlpha(1f);
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
