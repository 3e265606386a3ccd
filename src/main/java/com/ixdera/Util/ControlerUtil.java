/*
 * Static helpers that replace a view's layout parameters with a new set sized w by h. Each one
 * picks the LayoutParams subclass that matches the parent, testing LinearLayout, RelativeLayout
 * and FrameLayout in that order. Each setter reads v.getParent() at call time, so the view must
 * already be attached; with no parent, or with any other parent type, nothing changes. Because a
 * fresh params object is built each time, anything the old params carried, such as weight, gravity
 * or relative rules, is dropped. moveUp is the only instance method, and it only searches the
 * parent for the view's index.
 */
package com.ixdera.Util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * view的位置，尺寸修改类
 * 
 */
public class ControlerUtil {

	/**
	 * 设置view的位置和尺寸
	 * @param v
	 * @param x 左margin
	 * @param y 顶margin
	 * @param w
	 * @param h
	 */
	public static void setControlerSizeAndPosition(View v, int x, int y, int w, int h) {
		// The parent decides which LayoutParams subclass it accepts. A parent that is not a
		// ViewGroup makes this cast throw ClassCastException.
		ViewGroup container = (ViewGroup) v.getParent();
		Class<? extends ViewParent> linearClass = LinearLayout.class;
		Class<? extends ViewParent> relativeClass = RelativeLayout.class;
		Class<? extends ViewParent> frameClass = FrameLayout.class;
		// isInstance is false for a null parent and true for subclasses. So an unattached view is
		// left as it is, and a ScrollView parent, itself a FrameLayout, lands in the FrameLayout
		// branch.
		if (linearClass.isInstance(container)) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(w, h);
			// Only the left and top margins are set; right and bottom start at 0 in the new
			// params.
			params.leftMargin = x;
			params.topMargin = y;
			v.setLayoutParams(params);
		} else if (relativeClass.isInstance(container)) {
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(w, h);
			params.leftMargin = x;
			params.topMargin = y;
			v.setLayoutParams(params);
		} else if (frameClass.isInstance(container)) {
			android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(w, h);
			params.leftMargin = x;
			params.topMargin = y;
			v.setLayoutParams(params);
		}

	}

	/**
	 * Same parent dispatch as setControlerSizeAndPosition, but the new params carry only w and h,
	 * so every margin is reset to 0.
	 */
	public static void setControlerSize(View v, int w, int h) {
		ViewGroup container = (ViewGroup) v.getParent();
		Class<? extends ViewParent> linearClass = LinearLayout.class;
		Class<? extends ViewParent> relativeClass = RelativeLayout.class;
		Class<? extends ViewParent> frameClass = FrameLayout.class;
		if (linearClass.isInstance(container)) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(w, h);
			v.setLayoutParams(params);
		} else if (relativeClass.isInstance(container)) {
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(w, h);
			v.setLayoutParams(params);
		} else if (frameClass.isInstance(container)) {
			android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(w, h);
			v.setLayoutParams(params);
		}

	}

	/**
	 * 设置view的位置margin和尺寸
	 * 
	 * @param v
	 * @param w
	 * @param h
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public static void setControlerSizeAndMargin(View v, int w, int h, int left,
			int top, int right, int bottom) {
		// Here all four margins come from the arguments through setMargins. For example, (10, 20,
		// 10, 0) leaves 10px on each side, 20px above and none below.
		ViewGroup container = (ViewGroup) v.getParent();
		Class<? extends ViewParent> linearClass = LinearLayout.class;
		Class<? extends ViewParent> relativeClass = RelativeLayout.class;
		Class<? extends ViewParent> frameClass = FrameLayout.class;
		if (linearClass.isInstance(container)) {
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(w, h);
			params.setMargins(left, top, right, bottom);
			v.setLayoutParams(params);
		} else if (relativeClass.isInstance(container)) {
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(w, h);
			params.setMargins(left, top, right, bottom);
			v.setLayoutParams(params);
		} else if (frameClass.isInstance(container)) {
			android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(w, h);
			params.setMargins(left, top, right, bottom);
			v.setLayoutParams(params);
		}

	}

	/**
	 * 设置view的底部margin为其他view的高度之和加上额外高度
	 * 
	 * @param v
	 * @param otherVH
	 * @param otherV
	 */
	public static void setControlerPosition(View v, int otherVH, View... otherV) {
		// Sets v's bottom margin to the summed heights of otherV plus otherVH. For example, two
		// views 100 and 50 tall with otherVH 20 give bottomMargin 170. Width and height are copied
		// from v's current size, which reads 0 before v has been laid out, and its other margins
		// become 0.
		int vh = 0;
		int w = v.getWidth();
		int h = v.getHeight();
		ViewGroup container = (ViewGroup) v.getParent();
		LogUtil.logi("container:" + container);
		Class<? extends ViewParent> linearClass = LinearLayout.class;
		Class<? extends ViewParent> relativeClass = RelativeLayout.class;
		Class<? extends ViewParent> frameClass = FrameLayout.class;
		if (linearClass.isInstance(container)) {
			LogUtil.logi("linearClass.isInstance(container)");
			// otherV heights are also read at call time; an empty otherV leaves only otherVH.
			for (int i = 0; i < otherV.length; i++) {
				vh += otherV[i].getHeight();
			}
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(w, h);
			LogUtil.logi("heightTotal+otherHeiht:" + vh + otherVH);
			params.bottomMargin = vh + otherVH;
			v.setLayoutParams(params);
		} else if (relativeClass.isInstance(container)) {
			LogUtil.logi("relativeClass.isInstance(container)");
			for (int i = 0; i < otherV.length; i++) {
				vh += otherV[i].getHeight();
			}
			w = v.getWidth();
			h = v.getHeight();
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(w, h);
			LogUtil.logi("heightTotal+otherHeiht:" + vh + otherVH);
			params.bottomMargin = vh + otherVH;
			v.setLayoutParams(params);
		} else if (frameClass.isInstance(container)) {
			LogUtil.logi("frame.isInstance(container)");
			for (int i = 0; i < otherV.length; i++) {
				vh += otherV[i].getHeight();
			}
			w = v.getWidth();
			h = v.getHeight();
			android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(w, h);
			LogUtil.logi("heightTotal+otherHeiht:" + vh + "..." + otherVH);
			params.bottomMargin = vh + otherVH;
			v.setLayoutParams(params);
		}

	}

	/**
	 * 有空研究一下如何将view放在其他view的下面
	 * @param v
	 */
	public void moveUp(View v) {
		// Finds v's position among its siblings; if v is not found, viewIndex stays 0.
		ViewGroup container = (ViewGroup) v.getParent();
		int count = container.getChildCount();
		int viewIndex = 0;
		for (int i = 0; i < count; i++) {
			if (v == container.getChildAt(i)) {
				viewIndex = i;
				LogUtil.logi("viewIndex:" + viewIndex);
				break;
			}
		}
		// The branch is entered only when v is not the last child, so getChildAt(viewIndex + 1)
		// stays within range.
		if (viewIndex != container.getChildCount() - 1) {
			container.getChildAt(viewIndex + 1);
		}
	}

}
