/*
 * A vertical LinearLayout that stacks a header, a ListView and a footer, inflated from three
 * layouts, and turns drags on the list into pull-to-refresh at the top and load-more at the
 * bottom. The first onLayout hides the header behind a negative top margin. Dragging down past the
 * touch slop shrinks that margin by half the finger distance, and the arrow flips once the margin
 * turns positive. On release, or on reaching the list's end, a RefreshThread calls the listener's
 * refresh or load off the UI thread. It then posts a handler message that restores the header or
 * footer and clears the busy flags; in custom mode the caller does this through shouhui instead.
 */
package com.ixdera.customView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ScreenUtil;

/**
 * 下拉刷新和上拉加载控件
 * 直接在xml引用
 */
public class RefreshLinearLaout  extends LinearLayout{

	/**
	 * Message codes for the handler: reset the header, reset the footer, or show the no-more text.
	 */
	private static final int CHANGE_HEADER_IT_BACK = 1;
	private static final int CHANGE_FOOTER_IT_BACK = 2;
	private static final int NO_MORE_TO_LOAD = 3;
	private Bitmap  bitmap_arrow;
	private Bitmap  bitmap_circle;
	/**
	 * Raw screen Y of the current press, the origin for every drag distance; it is static, so
	 * every instance of this view shares it, and the resets set it back to 0.
	 */
	public static int downY = 0;
	private int touchSlop = 0;
	private LinearLayout.LayoutParams  headerParams = null;
	private LinearLayout.LayoutParams  footerParams = null;
	/**
	 * Read once from the children's layout params in the first onLayout, so these are declared
	 * heights, not measured ones.
	 */
	private int headerHeight = 0;
	private int footerHeight = 0;
	/**
	 * Compared with the last list row's bottom to decide that the list has been scrolled to its
	 * end.
	 */
	private int rootHeight = 0;
	private ImageView  iv_arrow = null;
	private TextView  tv_refresh = null;
	public TextView  tv_loadingMore = null;
	/**
	 * Stays true until the first onLayout has hidden the header, so the hiding margin is applied
	 * only once and not on every layout pass.
	 */
	private boolean firstLoaded = true;
	/**
	 * True while the arrow points up, meaning a release will start a refresh.
	 */
	private boolean isRotate = false;
	/**
	 * Busy flags set when a thread starts and cleared only by the handler, which blocks a second
	 * start in the meantime.
	 */
	private boolean isLoading = false;
	private boolean isRefreshing = false;
	private RefreshListener refreshListener = null;
	private Context mContext = null;
	public ListView lv_content = null;
	   private int screenHeight = 0;
       private int statusHeight = 0;
       private RelativeLayout rl_footer = null;
       /**
        * Enable switches set by setUp and checked on each move.
        */
       private boolean refresh = true;
       private boolean load = true;
       //是否自定义上下拉
       private boolean CustomUpDown = false;
       private OnResizeListener mOnResizeListener;
	/**
	 * The footer starts hidden until a load begins.
	 */
	public RefreshLinearLaout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i("PULL","Context context, AttributeSet attrs");
		init(context);
		lv_content.setOnTouchListener(new RefreshTouchListener());
		rl_footer.setVisibility(View.GONE);
	}
	public void init(Context context) {
		
		// The inflate order matters: onLayout assumes child 0 is the header, child 1 the list and
		// child 2 the footer.
		inflate(context, R.layout.refresh_header,this);
		inflate(context, R.layout.refresh_content_no_divider,this);
		inflate(context, R.layout.refresh_footer,this);
		
		// Minimum drag, in pixels, before a pull moves the header or triggers a load.
		ViewConfiguration configuration = ViewConfiguration.get(context);  
    	touchSlop = configuration.getScaledTouchSlop(); 
	    iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
	    tv_refresh = (TextView) findViewById(R.id.tv_refresh);
	   lv_content = (ListView) findViewById(R.id.lv_content);
	   mContext = context;
	   bitmap_circle = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_progress_loging);
	   bitmap_arrow = BitmapFactory.decodeResource(getResources(), R.mipmap.arrow_down_gray);
	   screenHeight = ScreenUtil.getScreenHeight(mContext);
       statusHeight = ScreenUtil.getStatusHeight(mContext);
       rl_footer = (RelativeLayout) findViewById(R.id.rl_footer);
       tv_loadingMore = (TextView) findViewById(R.id.tv_loadingMore);
       pb_rotate = (ProgressBar) findViewById(R.id.pb_rotate);

		LogUtil.logi("RefreshLinearLaout.this.getHeight():"+getHeight());

}
	 public void setRefreshListener(RefreshListener refreshListener)
	  {
		  this.refreshListener = refreshListener;
	  }
	  
	 
	 @SuppressLint("ClickableViewAccessibility") 
	 @Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		    try {
			   super.onLayout(changed, l, t, r, b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		    // Re-read on every layout so that margin changes act on the current params objects.
		    headerParams = (LinearLayout.LayoutParams) getChildAt(0).getLayoutParams();
		    footerParams = (LinearLayout.LayoutParams) getChildAt(2).getLayoutParams();
		    if(firstLoaded){
		    headerHeight = getChildAt(0).getLayoutParams().height;
		    LogUtil.logi(""+getChildAt(1).getHeight());
		    footerHeight= getChildAt(2).getLayoutParams().height;
		    // Example: a header declared 100 px tall gets a top margin of -100 and sits fully
		    // above the visible area.
		    headerParams.topMargin = -headerHeight;
		    firstLoaded = false;
		    rootHeight = getHeight();
		    LogUtil.logi("headerParams.topMargin:"+headerParams.topMargin);
		    }
		}
	 /**
	  * A row that takes taps takes the press before the list's touch listener can see it, so the
	  * press position is also kept here, where every gesture passes first.
	  */
	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent ev) {
		 if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			 downY = (int) ev.getRawY();
		 }
		 return super.onInterceptTouchEvent(ev);
	 }

	 public class RefreshTouchListener implements OnTouchListener{

		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The height is still 0 if no layout has happened yet, so it is fetched again
				// here.
				if(rootHeight == 0)
					rootHeight = getHeight();
				int action = event.getAction();
				switch(action){
				case MotionEvent.ACTION_DOWN:
					downY = (int) event.getRawY();
					lastMove = downY;
				     break;
				case MotionEvent.ACTION_MOVE:
					   // Returning true while the header is being pulled keeps the list from
					   // scrolling under the finger.
					   return	MotionEventMove(event,downY);
				case MotionEvent.ACTION_UP:
					MotionEventUp(event,downY);
				    break;
				}
				
				// Returning false lets the list still handle taps and scrolling.
				return false;
			}
		
	 }
	 
	 @SuppressLint("ClickableViewAccessibility") 
	private void MotionEventUp(MotionEvent event, int downY2) {
		// With upNoDo set, the header only follows the finger and is always collapsed on release.
		if(!upNoDo){
		if(!isRotate)
				changeHeaderItBack();
			// A release with the arrow up while a refresh is already running does nothing; the
			// header stays open until the handler resets it.
			if(isRotate)
			   if(!isRefreshing){
					showRefreshing();	
					isRefreshing = true;						
				    RefreshThread refreshThread = new RefreshThread(refreshListener,true);
				    refreshThread.start();
			  }
		}else {
			changeHeaderItBack();
		}
	}

	private boolean MotionEventMove(MotionEvent event, int downY) {
	
			int moveY = (int) event.getRawY();
			// Positive means the finger has moved down from where it was pressed.
			int distance = moveY - downY;
			int i = moveY - lastMove;
			lastMove = moveY;		
			int childCount = lv_content.getCount();
			if(distance>0){
			   isBottom = false;
			}
				//首先判断手机是否处于listview的第一行
			  if(lv_content.getFirstVisiblePosition()==0&&!isRefreshing&&refresh){
				 //判断ListView是否滑到最顶部，因为收到firstPosition的值，在顶部后还上滑的话，view仍可见，firstPosition为0
				  View view = lv_content.getChildAt(0);
			 		if(view != null){
			 			
			 		   int top = view.getTop();
			 		   // Position 0 stays first visible while that row is partly scrolled off, so
			 		   // a top of exactly 0 confirms the list is at its very top.
			 		   if(top==0&&distance>0){	   
			 		   lv_content.setPressed(false);
			 		   moveY = (int) event.getRawY();
			 		  if(distance >touchSlop){
			
			    	   // Example: with headerHeight 100, a 260 px drag gives -100 + 260/2 = 30, so
			    	   // the header is fully shown and the arrow flips up.
			    	   headerParams.topMargin = -headerHeight+(moveY - downY)/scalePulled;
			    	   requestLayout();
			    	   }
			 		 if(!upNoDo){
			 		  isNeedToRatate();
			 		 }
			    	   return true;
			       }
			 	} 
			  }
			  //判断手机是否处于listview的最后一行
			   LogUtil.logi("------------------");
			   LogUtil.logi("lv_content.getLastVisiblePosition() == childCount - 1:"+(lv_content.getLastVisiblePosition()==childCount-1));
			   LogUtil.logi("load:"+load);
			   LogUtil.logi("distance:"+distance);
			  // Load-more needs the last item visible, no load running, loading enabled and not
			  // disabled, and an upward drag.
			  if(lv_content.getLastVisiblePosition()==childCount-1&&!isLoading&&load&&!downNoDo&&distance<0){
				LogUtil.logi("滑动到底部了");  
				  // getChildAt counts only the visible rows, so the adapter position is turned
				  // into a child index.
				  int lastVisibleChildIndex = lv_content.getLastVisiblePosition()-lv_content.getFirstVisiblePosition();
				  View view = lv_content.getChildAt(lastVisibleChildIndex);
			 		if(view != null){          
			 			LogUtil.logi("执行事件");  
			 			int bottom = view.getBottom();
			 			LogUtil.logi("rootHeight:"+this.rootHeight+"   bottom:"+bottom);
			 			// The row's bottom, in list coordinates, must equal this layout's height
			 			// exactly; any other value skips the load.
			 			if(rootHeight-bottom==0){     
			 				LogUtil.logi("执行事件2");  
			 				lv_content.setPressed(false);
			 				int moveY_up = (int) event.getRawY();
			 				if(-distance>this.touchSlop){
			 				//distance的距离默认是负值，因此回弹的时候减少就是增多的距离
			 				 LogUtil.logi("执行事件3");  
			 				 rl_footer.setVisibility(View.VISIBLE);
			     	         isLoading = true;	
			     	         firsShowLoading = true;
			 				 RefreshThread refreshThread = new RefreshThread(refreshListener,false);
			 				 refreshThread.start();
			 				 this.requestLayout();
			 				}
			 			}
			 		}
			  }
			// Returning false lets the list keep scrolling during a load-more drag.
			return false;
	}
	 private void showRefreshing()
		{
			// A zero margin shows the whole header while the refresh runs.
			headerParams.topMargin = 0;
			requestLayout();
			iv_arrow.setImageBitmap(bitmap_circle);
		       Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotation);
		       LinearInterpolator lin = new LinearInterpolator();
		       animation.setInterpolator(lin);
		       iv_arrow.startAnimation(animation);
		       tv_refresh.setText("正在刷新...");
		}
	 	 /**
	 	  * Flips the arrow only when the margin crosses zero against the current state; at exactly
	 	  * 0 nothing changes, and the isRotate checks keep the animation from restarting on every
	 	  * move.
	 	  */
	 	 private void isNeedToRatate()
	 	{
	 	 	int currentMagin = headerParams.topMargin;
	 		if(currentMagin>0&&!isRotate){  
	 			arrow2Up();
	 			tv_refresh.setText("释放立即刷新");
	 		}
	 		if(currentMagin<0&&isRotate){
	 			arrow2Down();
	 			tv_refresh.setText("下拉刷新");
	 		}
	 	}
	 	 	 
	 	private void arrow2Up()
	 	{
	 		int pivotX = iv_arrow.getWidth()/2;
	 		int pivotY = iv_arrow.getHeight()/2;
	 		// Rotates around the image's centre over 300 ms, and fill-after keeps the final angle
	 		// once the animation ends.
	 		RotateAnimation animation = new RotateAnimation(0,180,pivotX,pivotY);
	 		animation.setDuration(300);
	 		animation.setFillAfter(true);
	 		iv_arrow.startAnimation(animation);
	 		isRotate = true;
	 	}
	 	 	
	 	private void arrow2Down()
	 	{
	 		int pivotX = iv_arrow.getWidth()/2;
	 		int pivotY = iv_arrow.getHeight()/2;
	 		RotateAnimation animation = new RotateAnimation(180,0,pivotX,pivotY);
	 		animation.setDuration(300);
	 		animation.setFillAfter(true);
	 		iv_arrow.startAnimation(animation);
	 		isRotate = false;
	 	}
	 	 	 	
	 	 	 
	 	 	 
	 	 	 
	 	 	 
	 	 	 
	/**
	 * Collapses the header, stops the spinning image and restores the arrow and text, so the next
	 * pull starts from the hidden state.
	 */
	private void changeHeaderItBack()
		{
		    headerParams.topMargin = -headerHeight;
	 	 	requestLayout();
	 	 	iv_arrow.clearAnimation();
	    	iv_arrow.setImageBitmap(bitmap_arrow);
	    	tv_refresh.setText("下拉刷新");
	    	isRotate = false;
	    	downY = 0;
	}
	
	private void changeFooterItBack()
	{
		// footerParams is assigned only in onLayout, so this does nothing before the first layout.
		if(footerParams!=null){
		    footerParams.bottomMargin = 0;
		    downY = 0;
		    rl_footer.setVisibility(View.GONE);
		}
	}
	
	private int lastMove = 0;
	/**
	 * The header moves one pixel for every this many pixels of drag.
	 */
	private int scalePulled = 2;
	public ProgressBar pb_rotate;
	private boolean firsShowLoading = true;
	  /**
	   * Created with the no-argument constructor while the view is built, so it is bound to that
	   * thread's looper and the view changes below run there, whichever thread sends the message.
	   */
	  private Handler handler = new Handler(){
		  public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
			
			case CHANGE_HEADER_IT_BACK:
				changeHeaderItBack();
				// Because the busy flag is cleared only here, a new refresh cannot start until the
				// header has been reset.
				isRefreshing = false;
				break;
			case CHANGE_FOOTER_IT_BACK:
				changeFooterItBack();
				firsShowLoading = true;
				isLoading = false;
				// Restores the footer text and spinner for the next load, undoing the no-more
				// state.
				tv_loadingMore.setText("正在加载更多...");
				pb_rotate.setVisibility(View.VISIBLE);
				break;
			case NO_MORE_TO_LOAD:
				
				 tv_loadingMore.setText("没有更多了...");
				 pb_rotate.setVisibility(View.INVISIBLE);
				break;
			}
		}
	  };
	
		/**
		 * Runs the listener's refresh or load on its own thread, so those callbacks run off the
		 * handler's thread; the listener is captured at construction, so a later
		 * setRefreshListener does not reach a running thread.
		 */
		public class RefreshThread extends Thread
		{
			private boolean isHeader = false;
			
			private RefreshListener refreshListener = null;
			
			public RefreshThread(RefreshListener refreshListener,boolean isHeader)
			{
				this.refreshListener = refreshListener;
				this.isHeader = isHeader;
			}
	
			@Override
			public void run() {
				if(refreshListener!=null)
				{
					if(isHeader)
					{
						refreshListener.refresh();
						// In custom mode nothing is posted, and the header stays open with
						// isRefreshing still true until shouhui is called.
						if(!CustomUpDown)
						handler.sendEmptyMessage(CHANGE_HEADER_IT_BACK);
					}else
					{
						refreshListener.load();	
						if(!CustomUpDown)
						handler.sendEmptyMessage(CHANGE_FOOTER_IT_BACK);
						
					}
					
				}else //如果没有事件，就自己调用阻塞一秒
				{
					// Without a listener, the header or footer stays shown for one second and is
					// then reset; if the sleep is interrupted, no reset message is sent.
					try {
						Thread.sleep(1000);
						if(isHeader)
						handler.sendEmptyMessage(CHANGE_HEADER_IT_BACK);
						else 
						handler.sendEmptyMessage(CHANGE_FOOTER_IT_BACK);
						} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public interface RefreshListener
		{
			 void refresh();
			 void load();
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (null != mOnResizeListener) {
				mOnResizeListener.OnResize(w, h, oldw, oldh);
			}
		}

	    public void setOnResizeListener(OnResizeListener l) {
			mOnResizeListener = l;
		}

		/**
     * 当大小改变时将调用此接口
     */
     public interface OnResizeListener {
    	/**
    	 * 当大小改变时将调用此方法
    	 * 
    	 * @param w
    	 *            当前View的宽度
    	 * @param h
    	 *            当前View的高度
    	 * @param oldw
    	 *            改变之前的宽度
    	 * @param oldh
    	 *            改变前的高度
    	 */
    	void OnResize(int w, int h, int oldw, int oldh);
      }
     
     /**
      * 设置是否刷新或者加载更多
      * 
      * @param refresh 是否可以下拉刷新,true为可用
      * @param load 是否可以上拉加载更多
      */
     public void setUp(boolean refresh,boolean load){
    	 this.refresh = refresh;
    	 this.load = load;
    	
     }
     /**
      * 手动控制下拉刷新的视图,只有当CustomUpDown true时有用
      * 
      * @param upDown 启用自定义上下拉
      */
     public void setEnableCustomUpDown(boolean upDown){
    	 this.CustomUpDown = upDown;
     }
     /**
      * 当进行手动处理上下拉后控件收回时有用，一般配合setEnableCustomUpDown(boolean upDown)使用
      * 
      * @param head 是否收回头部
      * @param footer 是否收回尾部
      */
     public void shouhui(boolean head,boolean footer){
    	 // Both resets go through the handler, so they run on its looper whatever the calling
    	 // thread.
    	 if(head)
    	 handler.sendEmptyMessage(CHANGE_HEADER_IT_BACK);
    	 if(footer)
    	 handler.sendEmptyMessage(CHANGE_FOOTER_IT_BACK);
     }
     
     private boolean isBottom = false;
    
     /**
      * 没有更多了要加载了
      */
     public void noMoreToLoad(){
    	 // The no-more text shows at once; after 500 ms the footer reset hides the footer and
    	 // restores the loading text and spinner.
    	 handler.sendEmptyMessage(NO_MORE_TO_LOAD);
    	 Thread timer = new Thread() {
    		   public void run() {
    			   try {
					Thread.sleep(500);
				    } catch (InterruptedException e) {
					e.printStackTrace();
				    }
    			   handler.sendEmptyMessage(CHANGE_FOOTER_IT_BACK);
    		}
    		 };
    		timer.start();
     }
     private boolean upNoDo = false;
     private boolean downNoDo = false;
     /**
	  * 禁用上下拉
	  * 里面包含一般的ListView不需要下拉事件或者想放大ListView拖动手势时
	  */
	  public void disableUpDown(boolean no_up,boolean no_down){
		  // A true no_up stops the arrow from flipping and a release from refreshing, and hides
		  // the arrow and text; a true no_down blocks load-more in MotionEventMove.
		  upNoDo = no_up;
		  downNoDo = no_down;
		  if(no_up){
			  iv_arrow.setVisibility(GONE);
			  tv_refresh.setVisibility(GONE);
		  }
	  }
}
