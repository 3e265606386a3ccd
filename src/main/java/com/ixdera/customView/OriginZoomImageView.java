/*
 * Draws a bitmap that is first fitted to the screen, then can be pinch-zoomed about the fingers'
 * midpoint, zoomed or reset by a double tap, and dragged while enlarged. onTouchEvent only updates
 * shared state (currentStatus, currentRatio, scaledRatio, the center point and the drag deltas)
 * and calls invalidate. onDraw then reads currentStatus and runs initBitmap, zoom or move, each of
 * which rebuilds the matrix and draws. translateX and translateY carry the image's top-left offset
 * from one draw to the next. initRatio, set on the INIT_IMAGE draw, is the fitted scale that every
 * zoomed-in or zoomed-out test compares against; setBitmap supplies the bitmap and screen size
 * that draw needs.
 */
package com.ixdera.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixdera.Util.LogUtil;

/**
 * <p>
 * 手势原点缩放图片
 */
public class OriginZoomImageView extends View {

    private String tag = "zoom";

    /**
     * Drawing states held in currentStatus; onDraw treats ZOOM_IN and ZOOM_OUT the same.
     */
    public static final int INIT_IMAGE = 1;
    public static final int ZOOM_OUT = 2;
    public static final int ZOOM_IN = 3;
    public static final int MOVE_IMAGE = 4;

    /**
     * 双击时间
     */
    private long lastClickTime;

    /**
     * 屏幕宽度
     */
    private int screenWidth;
    /**
     * 屏幕高度
     */
    private int screenHeight;

    /**
     * 初始化图片时的缩放比例
     */
    private float initRatio;

    /**
     * 此次缩放比例
     */
    private float scaledRatio;

    /**
     * 累计缩放比例
     */
    private float currentRatio;

    /**
     * 上一次的双指距离
     */
    private double lastFingerDis;

    /**
     * 双指之间的中点
     */
    private float centerPointX;
    private float centerPointY;

    /**
     * 首次手指按下时候的屏幕坐标
     */
    private float downX;
    private float downY;

    /**
     * 上一次手指点击的 X Y坐标
     */
    private float lastX;
    private float lastY;

    /**
     * 手指滑动的时候的距离
     */
    private float movedX;
    private float movedY;

    /**
     * 当前应用状态
     */
    private int currentStatus = INIT_IMAGE;

    /**
     * 屏幕上图片最后的宽高,用于确定图片是否可以移动
     */
    private float currentBitmapWidth;
    private float currentBitmapHeight;
    /**
     * 源图片
     */
    private Bitmap sourceBitmap;

    /**
     * Read from the bitmap only in initBitmap, so both stay 0 until the first INIT_IMAGE draw;
     * until then every ratio comparison in onTouchEvent compares 0 with 0.
     */
    private int sourceBitmapWidth;
    private int sourceBitmapHeight;
    /**
     * 缩放是否是以控件宽度为基准
     */
    private boolean scaledWidth = false;

    /**
     * 最初图片缩放完毕后的图片宽高
     */
    private float initBitmapWidth;
    private float initBitmapHeight;

    /**
     * 用于处理缩放的矩阵对象
     */
    private Matrix matrix = new Matrix();

    /**
     * Top-left offset of the scaled image on the view. initBitmap sets it to center the fitted
     * image, zoom shifts it to hold the pinch center still, and move adds drag deltas and clamps
     * it.
     */
    private float translateY = 0;
    private float translateX = 0;

    public OriginZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置显示的图片
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap, int screenWidth, int screenHeight) {
        // Bitmap sizes are read in initBitmap on the next draw, not here. currentStatus goes back
        // to INIT_IMAGE, so a new bitmap is always fitted to the screen, whatever the zoom was.
        this.sourceBitmap = bitmap;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        currentStatus = INIT_IMAGE;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        // The masked action lets a second finger arrive as ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP instead of being folded into the plain actions.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //计算当前点和上一点的距离
                long currentClickTime = System.currentTimeMillis();
                // A second down within 500 ms and 80 px of the previous one is a double tap. Since
                // lastClickTime starts at 0, the first tap never qualifies.
                double distance = distanceBetweenTwoPoint(lastX,lastY,currentX,currentY);
                //距离小于某个值才可以双击
                LogUtil.logi("distance:" + distance);
                //点击的间隔小于某个值，才算双击
                if (currentClickTime - lastClickTime < 500 && distance < 80) {
                    /*
                     * 双击事件
                     * 将双击的坐标定为图片的中心点进行缩放
                     * */
                    if (sourceBitmapWidth * currentRatio > sourceBitmapWidth * initRatio) {
                        // The image is already enlarged beyond the fit, so a double tap returns it
                        // to the fitted view.
                        currentStatus = INIT_IMAGE;
                        invalidate();
                    } else {
                        // Otherwise the image zooms to 1.5 times the fitted ratio about the tapped
                        // point; zoom uses scaledRatio to shift the offsets so that this point
                        // stays in place.
                        scaledRatio = 1.5f;
                        currentRatio = initRatio * scaledRatio;
                        centerPointX = event.getX();
                        centerPointY = event.getY();
                        currentStatus = ZOOM_IN;
                        invalidate();
                    }
                }
                // Recorded on every down, so a third quick tap can pair with the second as another
                // double tap.
                lastClickTime = currentClickTime;

                // lastX and lastY feed the next double-tap distance check, and downX and downY
                // start the drag delta.
                lastX = currentX;
                lastY = currentY;
                /*单指移动的时候，赋值一下downx和y*/
                downX = currentX;
                downY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                Log.e(tag, "ACTION_UP");
                /*手指放开的时候，若图片小于原始大小则回到原始图片*/
                if (sourceBitmapWidth * currentRatio < sourceBitmapWidth * initRatio) {
                    // When the finger lifts, an image that a pinch has shrunk below its fitted
                    // size snaps back to the fit; an enlarged image stays as it is.
                    currentStatus = INIT_IMAGE;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.e(tag, "ACTION_POINTER_UP");
                /*抬起一指时，以留下的手指重设按下的位置，避免单指拖动时跳动*/
                int remainIndex = event.getActionIndex() == 0 ? 1 : 0;
                // With two fingers down, the finger that stays becomes the drag origin, so the
                // next single-finger move measures from it and not from a stale point.
                downX = event.getX(remainIndex);
                downY = event.getY(remainIndex);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                /*判断为多点触摸情况，避免在之前单指按下了*/
                if (event.getPointerCount() == 2) {
                    // Baseline for the first pinch ratio; it is set only when exactly two fingers
                    // are down, so a third finger keeps the old baseline.
                    lastFingerDis = distanceBetweenFingers(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e(tag, "ACTION_MOVE");
                /*拖动图片的情况*/
                if (event.getPointerCount() == 1 && sourceBitmapWidth * currentRatio > sourceBitmapWidth * initRatio) {
                    Log.e(tag, "event.getPointerCount()==1");
                    // movedX and movedY hold only the delta since the last move event, and downX
                    // and downY advance with it, so move adds increments. A finger going from 100
                    // to 110 and then to 125 gives deltas of 10 and 15.
                    currentStatus = MOVE_IMAGE;
                    /*手势移动量等于当前的位置减去按下的位置，然后下次按下的位置就是当前的位置*/
                    movedX = currentX - downX;
                    movedY = currentY - downY;
                    downX = currentX;
                    downY = currentY;
                    invalidate();
                }
                /*缩放图片的情况*/
                if (event.getPointerCount() == 2) {
                    /*获取双指的中点*/
                    centerPointBetweenFingers(event);
                    // The midpoint is stored before the ratio so that zoom scales about the
                    // current finger position.
                    double fingerDis = distanceBetweenFingers(event);
                    //放大的时候
                    if (fingerDis > lastFingerDis) {
                        // The ZOOM_IN or ZOOM_OUT label only records the direction; both draw
                        // through zoom.
                        currentStatus = ZOOM_IN;
                    } else {
                        currentStatus = ZOOM_OUT;
                    }
                    // The ratio is relative to the previous move event and is multiplied into the
                    // running total. Fingers going from 200 to 220 px apart give 1.1, which takes
                    // currentRatio from 0.5 to 0.55.
                    scaledRatio = (float) (fingerDis / lastFingerDis);
                    //当前缩放的倍数
                    currentRatio = scaledRatio * currentRatio;
                    invalidate();
                    /*操作完毕以后再将此次的缩放结果保存*/
                    lastFingerDis = fingerDis;
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the later move and up events coming to this view.
        return true;
    }

    /**
     * 绘制图片的代码,缩放移动都反映在这里就可以
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only one path draws per frame; with no bitmap set, initBitmap draws nothing.
        switch (currentStatus) {
            case INIT_IMAGE:
                //初始化图片
                initBitmap(canvas);
                break;
            case ZOOM_IN:
            case ZOOM_OUT:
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

    /**如果需要移动图片,本质就是放大后的图片的大小来决定,调取的时机在缩放倍率大于初始倍率的时候
     * @param canvas
     */
    private void move(Canvas canvas) {
        /*move 状态下重置一下状态*/
        matrix.reset();
        // The matrix is rebuilt from scratch on each draw: first a scale by the total ratio, then
        // the clamped translation.
        Log.i(tag, "currentRatio:" + currentRatio);
        /*我们首先通过累计的缩放比率获取当前移动显示的图片大小*/
        matrix.postScale(currentRatio, currentRatio);
        /*获取当前图片宽高,用于判断图片是否可以移动*/
        currentBitmapWidth = sourceBitmapWidth * currentRatio;
        currentBitmapHeight = sourceBitmapHeight * currentRatio;
        /*累加偏移量,随后进行边界校正*/
        translateX = movedX + translateX;
        translateY = movedY + translateY;
        // 进行边界检查
        if (scaledWidth) {
            // Fitted by width, the image is wider than the screen here, so X is clamped to the
            // range from screenWidth minus the width up to 0. An image 1620 px wide on a 1080 px
            // screen keeps X between -540 and 0. Y is clamped the same way only when the image is
            // taller than the screen; otherwise it is centered.
            if (translateX >= 0) {
                translateX = 0;
            }
            if (translateX <= screenWidth - currentBitmapWidth) {
                translateX = screenWidth - currentBitmapWidth;
            }
            if (currentBitmapHeight > screenHeight && translateY >= 0) {
                translateY = 0;
            }
            if (currentBitmapHeight > screenHeight && translateY <= screenHeight - currentBitmapHeight) {
                translateY = screenHeight - currentBitmapHeight;
            }
            if (currentBitmapHeight < screenHeight) {
                translateY = (screenHeight - currentBitmapHeight) / 2;
            }
        } else {
            // Fitted by height, the axes swap roles: Y is clamped to the range from screenHeight
            // minus the height up to 0, and X is clamped when the image is wider than the screen
            // or centered when it is narrower.
            if (translateY >= 0) {
                translateY = 0;
            }
            if (translateY <= screenHeight - currentBitmapHeight) {
                translateY = screenHeight - currentBitmapHeight;
            }
            if (currentBitmapWidth > screenWidth && translateX >= 0) {
                translateX = 0;
            }
            if (currentBitmapWidth > screenWidth && translateX <= screenWidth - currentBitmapWidth) {
                translateX = screenWidth - currentBitmapWidth;
            }
            if (currentBitmapWidth < screenWidth) {
                translateX = (screenWidth - currentBitmapWidth) / 2;
            }
        }
        /*校正过后的偏移量*/
        matrix.postTranslate(translateX, translateY);
        // If drawing throws, the error is printed and the frame is left without the image.
        try {
            canvas.drawBitmap(sourceBitmap, matrix, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 进行缩放,scaledRatio是相对于上一次来说的扩大倍数,但是currentRatio是相对于原图来说的累计倍数
     *
     * @param canvas
     */
    private void zoom(Canvas canvas) {
        matrix.reset();
        Log.i(tag, "centerPointX:" + centerPointX);
        Log.i(tag, "centerPointY:" + centerPointY);
        matrix.postScale(currentRatio, currentRatio);
        /*记录缩放之后的图片宽高*/
        currentBitmapWidth = sourceBitmapWidth * currentRatio;
        currentBitmapHeight = sourceBitmapHeight * currentRatio;
        /*计算宽高变化之后的偏移,使缩放中心点保持不动*/
        float topPartHeight = (centerPointY - translateY);
        float currentTopPartHeight = topPartHeight * scaledRatio;
        float changedHeight = currentTopPartHeight - topPartHeight;
        translateY = translateY - (changedHeight);
        // The same center-keeping shift is applied on the horizontal axis.
        float leftPartWidth = (centerPointX - translateX);
        float currentLeftPartWidth = leftPartWidth * scaledRatio;
        float changedWidth = currentLeftPartWidth - leftPartWidth;
        Log.i(tag, "translateX:" + translateX);
        translateX = translateX - changedWidth;

        // 进行边界检查
        if (scaledWidth) {
            // Only the axis that fills the screen is clamped here, and only while the image is
            // larger than its fitted size; the other axis keeps the value from the center math
            // until move clamps it.
            if (translateX >= 0 && sourceBitmapWidth * currentRatio > initBitmapWidth) {
                translateX = 0;
            } else if (translateX <= screenWidth - currentBitmapWidth && currentBitmapWidth > initBitmapWidth) {
                translateX = screenWidth - currentBitmapWidth;
            }
        } else {
            if (translateY >= 0 && currentBitmapHeight > initBitmapHeight) {
                translateY = 0;
            } else if (translateY <= screenHeight - currentBitmapHeight && currentBitmapHeight > initBitmapHeight) {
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

    // 在图片首次显示进来的时候，将图片托管在不同的维度中，这样有利于我们后期对于图片的操作
    private void initBitmap(Canvas canvas) {
        // Without a bitmap nothing is drawn, and the ratios and offsets keep their old values.
        if (sourceBitmap != null) {
            matrix.reset();
            sourceBitmapWidth = sourceBitmap.getWidth();
            sourceBitmapHeight = sourceBitmap.getHeight();
            // Both branches pick the smaller of the two ratios so that the whole image fits, then
            // center it along the other axis; scaledWidth records whether width was the limiting
            // side. A 1080×1920 screen and a 540×600 bitmap give ratios of 2.0 and 3.2, so 2.0 is
            // used: the image becomes 1080×1200 and translateY is (1920-1200)/2 = 360. When the
            // ratios are equal, this branch uses width and the other uses height.
            if (sourceBitmapWidth <= screenWidth && sourceBitmapHeight <= screenHeight) {
                float scaleWidth = screenWidth / (sourceBitmapWidth * 1.0f);
                float scaledHeight = screenHeight / (sourceBitmapHeight * 1.0f);

                //这里不考虑等于的情况
                //选择缩放系数较小的那个，保证图片能够全部显示到
                if (scaleWidth > scaledHeight) {
                    matrix.postScale(scaledHeight, scaledHeight);
                    float newSourceBitmapWidth = sourceBitmapWidth * scaledHeight;
                    translateX = ((screenWidth - newSourceBitmapWidth) / 2);
                    matrix.postTranslate(translateX, 0);
                    currentRatio = scaledHeight;
                    // initRatio keeps the fitted scale, which touch handling uses to tell a
                    // zoomed-in image from a zoomed-out one.
                    initRatio = scaledHeight;
                    scaledWidth = false;
                    translateY = 0;
                } else {
                    matrix.postScale(scaleWidth, scaleWidth);
                    float newSourceBitmapHeight = sourceBitmapHeight * scaleWidth;
                    translateY = ((screenHeight - newSourceBitmapHeight) / 2);
                    matrix.postTranslate(0, translateY);
                    currentRatio = scaleWidth;
                    initRatio = scaleWidth;
                    scaledWidth = true;
                    translateX = 0;
                }
            } else {
                float scaleWidth = screenWidth / (sourceBitmapWidth * 1.0f);
                float scaledHeight = screenHeight / (sourceBitmapHeight * 1.0f);
                //选择缩放系数小的那个
                if (scaleWidth < scaledHeight) {
                    matrix.postScale(scaleWidth, scaleWidth);
                    float newSourceBitmapHeight = sourceBitmapHeight * scaleWidth;
                    translateY = ((screenHeight - newSourceBitmapHeight) / 2);
                    matrix.postTranslate(0, translateY);
                    currentRatio = scaleWidth;
                    initRatio = scaleWidth;
                    translateX = 0;
                    //缩放的时候以宽度为基准
                    scaledWidth = true;
                } else {
                    matrix.postScale(scaledHeight, scaledHeight);
                    float newSourceBitmapWidth = sourceBitmapWidth * scaledHeight;
                    translateX = ((screenWidth - newSourceBitmapWidth) / 2);
                    matrix.postTranslate(translateX, 0);
                    currentRatio = scaledHeight;
                    initRatio = scaledHeight;
                    translateY = 0;
                    //缩放的时候以高度为基准
                    scaledWidth = false;
                }
            }
            /*首次缩放完成后,记录初始图片宽高*/
            this.initBitmapWidth = sourceBitmapWidth * currentRatio;
            this.initBitmapHeight = sourceBitmapHeight * currentRatio;
            try {
                canvas.drawBitmap(sourceBitmap, matrix, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 计算屏幕上两个手指触摸点之间的距离dis
     *
     * @param event MotionEvent对象可以获取所有的触摸信息
     * @return 手指触摸点之间的距离
     */
    private double distanceBetweenFingers(MotionEvent event) {
        // Reads only pointers 0 and 1; both callers run it only when exactly two pointers are
        // down.
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt((disX * disX + disY * disY));
    }

    /**
     * 计算上一次点击点与当前点击点之间的距离
     *
     * @param lastX 上一次点击的x
     * @param lastY 上一次点击的y
     * @param currentX 当前点击的x
     * @param currentY 当前点击的y
     * @return 两点之间的距离
     */
    private double distanceBetweenTwoPoint(float lastX,float lastY,float currentX,float currentY) {
        // Straight-line distance in pixels, used as the double-tap proximity test against 80.
        float disX = Math.abs(lastX -currentX);
        float disY = Math.abs(lastY - currentY);
        return Math.sqrt((disX * disX + disY * disY));
    }


    /**
     * 计算两手指的中心点坐标
     *
     * @param event
     */
    private void centerPointBetweenFingers(MotionEvent event) {
        // The midpoint goes into centerPointX and centerPointY, which zoom treats as the fixed
        // point of the scale.
        float xPoint0 = event.getX(0);
        float yPoint0 = event.getY(0);
        float xPoint1 = event.getX(1);
        float yPoint1 = event.getY(1);
        centerPointX = (xPoint0 + xPoint1) / 2;
        centerPointY = (yPoint0 + yPoint1) / 2;
    }


}
