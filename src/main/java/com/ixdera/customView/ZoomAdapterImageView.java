/*
 * Shows one bitmap fitted to a given screen size and lets the user pinch, double-tap and drag it
 * to zoom and pan. onTouchEvent only updates the shared scale, offset and center fields, picks
 * currentStatus and calls invalidate. onDraw then rebuilds the matrix from those fields through
 * initBitmap, zoom or move. translateX and translateY carry the offset from one draw to the next,
 * and initRatio holds the fitted scale that double-tap and release return to. The leftEnd and
 * rightEnd flags, set while drawing, decide on the next touch whether the ViewPager may take the
 * gesture for paging.
 */
package com.ixdera.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixdera.Util.LogUtil;

public class ZoomAdapterImageView extends View{

	/**
	 * Values of currentStatus, each telling onDraw which of initBitmap, zoom or move rebuilds the
	 * matrix.
	 */
	public static final int INIT_IMAGE = 1;
	
	public static final int ZOOM_OUT = 2;
	public static final int ZOOM_IN = 3;
	
	public static final int MOVE_IMAGE = 4;
	
	private Bitmap sourceBitmap;
	
	private String tag = "zoom";
	
	/**
	 * Read from the bitmap only in initBitmap, so they stay zero until the first fitted draw, and
	 * the zoomed-in tests in onTouchEvent are false until then.
	 */
	private int sourceBitmapWidth;
	private int sourceBitmapHeight;
	
	/**
	 * Size of the bitmap at currentRatio, which move and zoom use to find how far the image may
	 * shift before an edge leaves the screen.
	 */
	private float currentBitmapWidth;
	private float currentBitmapHeight;
	
	/**
	 * Size after fitting; zoom clamps edges only once the image is larger than this.
	 */
	private float initBitmapWidth;
	private float initBitmapHeight;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * True when the width decided the fit, so horizontal limits are the ones clamped while zooming
	 * and the edge flags come from the horizontal offset.
	 */
	private boolean scaledWidth = false;
	
	/**
	 * Finger distance at the previous pinch step; each move divides by it to get that step's scale
	 * factor.
	 */
	private double lastFingerDis;
	
	/**
	 * Point in view coordinates that stays fixed under a zoom: the midpoint of two fingers or a
	 * double-tap point.
	 */
	private float centerPointX;
	private float centerPointY;
	
	private Matrix matrix = new Matrix();
	
	/**
	 * currentRatio is the bitmap's total scale and initRatio the fitted scale; comparing them
	 * tells whether the image is zoomed in.
	 */
	private float currentRatio;
	private float initRatio;
	
	/**
	 * Scale change of the latest zoom step only, relative to the previous currentRatio, which zoom
	 * uses to shift the offset around the center point.
	 */
	private float scaledRatio;
	
	/**
	 * Top-left position of the scaled bitmap on screen, kept between draws so pans and zooms build
	 * on each other.
	 */
	private float translateY = 0;
	private float translateX = 0;
	
	private ViewPager viewPager;
	
	public ZoomAdapterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The screen size passed here, not the view's measured size, is what the fit and all clamping
	 * use.
	 */
	public void setBitmap(Bitmap bitmap, int screenWidth, int screenHeight, ViewPager viewPager){
		sourceBitmap = bitmap;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.viewPager = viewPager;
		// A new bitmap is always fitted to the screen again, whatever the zoom was.
		currentStatus = INIT_IMAGE;
		invalidate();
	}
	
	/**
	 * downX and downY are where the next drag delta is measured from; lastX, lastY and
	 * lastClickTime hold the previous ACTION_DOWN for double-tap detection.
	 */
	private float downX;
    private float downY;
    private float movedX;
    private float movedY;
    private float lastX;
    private float lastY;
    private long lastClickTime;
    
    /**
     * Both start true so the pager can page an unzoomed image.
     */
    private boolean rightEnd = true;
    private boolean leftEnd = true;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The flags come from the previous draw: if either edge is reached the pager may intercept
		// and turn the page, otherwise the view keeps the gesture for panning. Any exception from
		// the call is printed and ignored.
		if (rightEnd || leftEnd) {
			try {
				viewPager.requestDisallowInterceptTouchEvent(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			try {
				viewPager.requestDisallowInterceptTouchEvent(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
        
        
	    float currentX = event.getX();
	    float currentY = event.getY();
	    
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			long  currentClickTime = System.currentTimeMillis();
			
			double distance = distanceBetweenTwoPoint(lastX, lastY, currentX, currentY);
			LogUtil.logi("distance:" + distance);
			
			// Double tap means within 500 ms and 80 px of the previous down. Zoomed in, it resets
			// to the fit; otherwise it zooms to 1.5 times the fitted scale around the tap, so
			// initRatio 2 gives currentRatio 3.
			if (currentClickTime - lastClickTime < 500 && distance < 80) {
				if (sourceBitmapWidth * currentRatio > sourceBitmapWidth * initRatio) {
					currentStatus = INIT_IMAGE;
					invalidate();
				}else {
					scaledRatio = 1.5f;
					currentRatio = initRatio * scaledRatio;
					centerPointX = event.getX();
					centerPointY = event.getY();
					currentStatus = ZOOM_IN;
					invalidate();
				}
			}
			lastClickTime = currentClickTime;
			
			// The down point serves both the next double-tap test and as the start of a drag.
			lastX = currentX;
	        lastY = currentY;
	        
			downX = currentX;
	        downY = currentY;
	        
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Log.e(tag, "ACTION_POINTER_UP");
			// The finger that stays becomes the down point, so the next drag starts from it.
			int remainIndex = event.getActionIndex() == 0 ? 1 : 0;
			downX = event.getX(remainIndex);
			downY = event.getY(remainIndex);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger sets the pinch baseline; a third finger leaves it unchanged.
			if (event.getPointerCount() == 2) {
				lastFingerDis = distanceBetweenFingers(event);	
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Log.e(tag, "ACTION_MOVE");
			// One finger pans only when zoomed in; at the fitted scale both edge flags are set so
			// the next event lets the pager take the swipe.
			if (event.getPointerCount() == 1) {
				if (sourceBitmapWidth * currentRatio > sourceBitmapWidth * initRatio) {
					Log.e(tag, "event.getPointerCount()==1");
					currentStatus = MOVE_IMAGE;

					// The delta runs from the last move event, since the down point is moved to
					// the current one right after; move adds it to the stored offset.
					movedX = currentX - downX;
					movedY = currentY - downY;
					
					downX = currentX;
					downY = currentY;

					invalidate();
				}else {
					rightEnd = true;
					leftEnd = true;
				}
			}
			
			if (event.getPointerCount() == 2) {
				centerPointBetweenFingers(event);	
				double fingerDis = distanceBetweenFingers(event);
				
				// ZOOM_IN and ZOOM_OUT differ only in status; both draw through zoom.
				if (fingerDis > lastFingerDis) {
					currentStatus = ZOOM_IN;
				}else {
					currentStatus = ZOOM_OUT;
				}
				
				
				
				// Fingers going from 200 px apart to 220 px give scaledRatio 1.1, so currentRatio
				// 2 becomes 2.2. The baseline is updated afterwards so the next step measures from
				// here.
				scaledRatio = (float) (fingerDis / lastFingerDis);
				currentRatio = scaledRatio * currentRatio;
				
				invalidate();
				lastFingerDis = fingerDis;
				
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.e(tag, "ACTION_UP");
			// Releasing while smaller than the fitted scale snaps back to the fit; a larger scale
			// is kept.
			if (sourceBitmapWidth * currentRatio < sourceBitmapWidth * initRatio) {
				currentStatus = INIT_IMAGE;
				invalidate();				
			}
			break;

		default:
			break;
		}
		return true;
	}
	
	private int currentStatus = INIT_IMAGE;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The matrix is rebuilt from scratch on every draw, so the status set by the last touch
		// decides the picture.
		switch (currentStatus) {
		case INIT_IMAGE:
			initBitmap(canvas);
			break;
		case ZOOM_OUT:
		case ZOOM_IN:
			Log.i(tag, "ZOOM_IN scaled:" + scaledRatio);
			zoom(canvas);
			break;
		case MOVE_IMAGE:
			move(canvas);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the latest drag delta to the stored offset, clamps it so no gap opens along a side
	 * larger than the screen, and centers the image along a side smaller than the screen.
	 */
	private void move(Canvas canvas) {
		matrix.reset();
		Log.i(tag, "currentRatio:" + currentRatio);
		matrix.postScale(currentRatio, currentRatio);//放大系数
		currentBitmapWidth = sourceBitmapWidth * currentRatio;
		currentBitmapHeight = sourceBitmapHeight * currentRatio;
		translateX = movedX + translateX;
		translateY = movedY + translateY;
		// Width-based fit: horizontal limits are 0 and screenWidth minus the image width, and
		// reaching either sets its edge flag. A 1620 px image on a 1080 px screen lets translateX
		// range from -540 to 0.
		if (scaledWidth) {//以X为基准
			if (translateX >= 0) {
				leftEnd = true;
				translateX = 0;
			}else {
				leftEnd = false;
			}
			if (translateX <= screenWidth - currentBitmapWidth) {
				rightEnd = true;
				translateX = screenWidth - currentBitmapWidth;
			}else {
				rightEnd = false;
			}
			if (currentBitmapHeight > screenHeight && translateY >= 0) {
				translateY = 0;
			}
			if (currentBitmapHeight > screenHeight && translateY <= screenHeight - currentBitmapHeight) {
				translateY = screenHeight - currentBitmapHeight;
			}
			// A shorter image is centered vertically, overriding the clamps above.
			if (currentBitmapHeight < screenHeight ) {
				translateY = (screenHeight - currentBitmapHeight) / 2;
			}
		}else{
			// Height-based fit: the vertical offset is always clamped, while the horizontal one is
			// clamped only when the image is wider than the screen and centered when narrower.
			if (translateY >= 0) {
				translateY = 0;
			}
			if (translateY <= screenHeight - currentBitmapHeight) {
				translateY = screenHeight - currentBitmapHeight;
			}
			if (currentBitmapWidth > screenWidth && translateX >= 0) {
				translateX = 0;
			}
			// The left end follows the horizontal offset, as in the width-based branch.
			leftEnd = translateX >= 0;
			if (currentBitmapWidth > screenWidth && translateX <= screenWidth - currentBitmapWidth) {
				rightEnd = true;
				translateX = screenWidth - currentBitmapWidth;
			}else {
				rightEnd = false;
			}
			if (currentBitmapWidth < screenWidth) {
				translateX = (screenWidth - currentBitmapWidth) / 2;
			}
		}

		matrix.postTranslate(translateX, translateY);
		try {
			canvas.drawBitmap(sourceBitmap, matrix, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales by currentRatio and shifts the offset so the bitmap pixel under the center point
	 * stays there.
	 */
	private void zoom(Canvas canvas) {
		rightEnd = false;
		leftEnd = false;
		
		matrix.reset();

		Log.i(tag, "centerPointX:" + centerPointX);
		Log.i(tag, "centerPointY:" + centerPointY);

		matrix.postScale(currentRatio, currentRatio);//放大系数
		currentBitmapWidth = sourceBitmapWidth * currentRatio;
		currentBitmapHeight = sourceBitmapHeight * currentRatio;

		
		// The distance from the image top to the center grows by scaledRatio, so the offset moves
		// up by the growth. Center Y 600 with translateY 420 gives 180, scaled by 1.5 to 270, so
		// translateY becomes 330 and 330 + 270 is still 600.
		float topPartHeight = centerPointY - translateY;
		float currentTopPartHeight = scaledRatio * topPartHeight;
		float changedHeight = currentTopPartHeight - topPartHeight;
		translateY = translateY - changedHeight;
		
		
		// The same shift horizontally keeps the center fixed along X.
		float leftPartWidth = centerPointX - translateX;
		float currentLeftPartWidth = scaledRatio * leftPartWidth;
		float changedWidth = currentLeftPartWidth - leftPartWidth;
		Log.i(tag, "translateX:" + translateX);
		
		translateX  = translateX - changedWidth;
 
		// Only the axis the fit was based on is clamped, and only once the image exceeds its
		// fitted size; the other axis can drift until a later move clamps it.
		if (scaledWidth) {//以X为基准
			if (translateX >= 0 && sourceBitmapWidth * currentRatio > initBitmapWidth) {
				translateX = 0;
			}else if (translateX <= screenWidth - currentBitmapWidth && currentBitmapWidth > initBitmapWidth) {
				translateX = screenWidth - currentBitmapWidth;
			}
		}else{
			if (translateY >= 0 && currentBitmapHeight > initBitmapHeight) {
				translateY = 0;
			}else if (translateY <= screenHeight - currentBitmapHeight && currentBitmapHeight > initBitmapHeight) {
				translateY = screenHeight - currentBitmapHeight;
			}
		}
		
		matrix.postTranslate(translateX, translateY);

		try {
			canvas.drawBitmap(sourceBitmap, matrix, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fits the bitmap inside the screen, centers it along the other axis and resets the offset and
	 * both scale ratios.
	 */
	private void initBitmap(Canvas canvas){

		if (sourceBitmap != null) {
			matrix.reset();
			
			sourceBitmapWidth = sourceBitmap.getWidth();
			sourceBitmapHeight = sourceBitmap.getHeight();
			// Both branches choose the smaller ratio, so the whole bitmap shows; they differ only
			// on a tie, where this branch fits by width and the other by height.
			if (sourceBitmapWidth <= screenWidth && sourceBitmapHeight <= screenHeight ) {
				float widthRatio = screenWidth / (sourceBitmapWidth * 1.0f);
				float heightRatio = screenHeight / (sourceBitmapHeight * 1.0f);
				if (widthRatio > heightRatio) {
					matrix.postScale(heightRatio, heightRatio);//放大系数
					float newSourceBitmapWidth = sourceBitmapWidth * heightRatio;
					translateX = (screenWidth - newSourceBitmapWidth) / 2;
					matrix.postTranslate(translateX, 0);//偏移量 X方向
					currentRatio = heightRatio;
					initRatio = heightRatio;
					scaledWidth = false;
					
					translateY = 0;
				}else {
					// A 540x540 bitmap on a 1080x1920 screen gives ratios 2 and about 3.56, so the
					// scale is 2, the image is 1080 tall and translateY is (1920 - 1080) / 2 =
					// 420.
					matrix.postScale(widthRatio, widthRatio);//放大系数
					float newSourceBitmapHeight = sourceBitmapHeight * widthRatio;
					translateY = (screenHeight - newSourceBitmapHeight) / 2;
					matrix.postTranslate(0, translateY);//偏移量 Y方向
					currentRatio = widthRatio;
					initRatio = widthRatio;
					
					scaledWidth = true;
					translateX = 0;
				}
				
			//bitmapWidth > screenWidth || bitmapHeight > screenHeight
			}else {//已X轴 或者  Y轴为标准
				float widthRatio = screenWidth / (sourceBitmapWidth * 1.0f);
				float heightRatio = screenHeight / (sourceBitmapHeight  * 1.0f);
				if (widthRatio < heightRatio) {//以X轴为基准
					matrix.postScale(widthRatio, widthRatio);//放大系数

					translateY = (screenHeight - sourceBitmapHeight * widthRatio) / 2;
					matrix.postTranslate(0, translateY);//偏移量 Y方向
					currentRatio = widthRatio;
					initRatio = widthRatio;

					translateX = 0;
					scaledWidth = true;
				}else {//以Y为基准
					matrix.postScale(heightRatio, heightRatio);//放大系数
					translateX = (screenWidth - sourceBitmapWidth * heightRatio) / 2;
					matrix.postTranslate(translateX, 0);//偏移量 X方向
					currentRatio = heightRatio;
					initRatio = heightRatio;
					
					translateY = 0;
					scaledWidth = false;
				}
			}
			
			// Fitted size kept for zoom's clamping tests.
			initBitmapWidth = sourceBitmapWidth * currentRatio;
			initBitmapHeight = sourceBitmapHeight * currentRatio;
			
			try {
				canvas.drawBitmap(sourceBitmap, matrix, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Straight-line distance between the first two pointers, used as the pinch measure.
	 */
	private double distanceBetweenFingers(MotionEvent event){
		float disX = Math.abs(event.getX(0) - event.getX(1));
		float disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}
	
	
	private double distanceBetweenTwoPoint(float lastX, float lastY, float currentX, float currentY){
		float disX = Math.abs(lastX - currentX);
		float disY = Math.abs(lastY - currentY);
		return Math.sqrt(disX * disX + disY * disY);
	}
	
	/**
	 * Midpoint of the first two pointers, stored as the center that zoom keeps fixed.
	 */
	private void centerPointBetweenFingers(MotionEvent event){
		float xPoint0 = event.getX(0);
		float yPoint0 = event.getY(0);
		
		float xPoint1 = event.getX(1);
		float yPoint1 = event.getY(1);
		
		centerPointX = (xPoint0 + xPoint1) / 2;
		centerPointY = (yPoint0 + yPoint1) / 2;
	}

}
