/*
 * Turns text into SpannableStrings where each region between a pair of marker matches is drawn as
 * an ImageSpan, for display or for an EditText. The text inside a pair is either an emoticon
 * resource ID or an image file path. convertStringToSpannableString builds the spans for a whole
 * text. deleteEmoticonByID rebuilds them after removing the last character or the whole trailing
 * emoticon, and replaceToEmoticon marks the newly appended tail of the text. Bitmaps decoded from
 * resource IDs are kept in the static emoji map, shared by both parsers, so each ID is decoded
 * only once. File-path images are scaled to a fraction of the screen width with rounded corners
 * and are not cached.
 */
package com.ixdera.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonUtil {
	
	public String path;

	public Bitmap bitmap;
	
	public Activity context;

	/**
	 * The key is the drawable resource ID. The size a bitmap is first decoded at is kept, so a
	 * later call with another width reuses that first size. Entries are never removed.
	 */
	private static Map<Integer, Bitmap> emoji = new HashMap<Integer, Bitmap>();
	
	/**
	 * 将表情符号添加到输入框
	 * @param context
	 * @param imageId
	 * @param alreadAdd
	 * @param edit
	 * @param textAdd
	 */
	public static void replaceToEmoticon(Activity context,int imageId,String alreadAdd,EditText edit,String textAdd) {
		 // alreadAdd is the whole new text, and textAdd is the marker text just appended to it;
		 // the span covers the last textAdd.length() characters. For alreadAdd "hi---12---" and
		 // textAdd "---12---", the span runs from 2 to 10. A textAdd longer than alreadAdd gives a
		 // negative start, and setSpan throws.
		 Drawable drawable = context.getResources().getDrawable(imageId);
		 // A drawable's bounds start empty, so ImageSpan would draw nothing without setting them
		 // to the intrinsic size here.
		 drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		 SpannableString ss = new SpannableString(alreadAdd);
		 ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		 ss.setSpan(span, alreadAdd.length()-textAdd.length(), alreadAdd.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		 // setText replaces all the content, so the field ends up with this single span.
		 edit.setText(ss);
	}
	
	/**
	 * 通过ID删除表情
	 * @param context
	 * @param text
	 */
	public static void deleteEmoticonByID(Activity context, EditText text,String grep,int width) {
		// Works as a backspace that keeps emoticons whole. Spans are rebuilt from the marker pairs
		// in the field's text, then either the whole trailing emoticon or only the last character
		// is removed, and the remaining spans are set again.
		List<ImageSpan> imageSpans = new ArrayList<ImageSpan>();
		Map<Integer, Integer> spanStart = new HashMap<Integer, Integer>();
		Map<Integer, Integer> spanEnd = new HashMap<Integer, Integer>();
		//Pattern名为样板
		Pattern expressionName = Pattern.compile(grep);
		//编辑框中的内容
		String content = text.getText().toString();
		// last is -1 for an empty field.
		int last = content.length() -1;
		//对比
		Matcher m = expressionName.matcher(content);
		// Markers are taken in pairs. The first opens and the second closes, and a pair is an
		// emoticon only when the text between them is an int ID. The span runs from the opening marker's start to the
		// closing marker's end. For grep "---" and "a---123---b", the ID is 123 and the span
		// covers 1 to 10. A final unpaired marker is ignored.
		while (m.find()) {
			int start = m.start();
			int nameStart = m.end();
			if (m.find()) {
				int end = m.end();
				int endStart = m.start();
				String emoName = content.substring(nameStart,endStart);
				// A pair whose inner text is not all digits is skipped, with both its markers
				// consumed. A digit run beyond int range makes parseInt throw
				// NumberFormatException.
				if (!emoName.matches("\\d+")) continue;
				int emoticonID = Integer.parseInt(emoName);
				ImageSpan iSpan = null;
				//该动画已经在emoji的Map中解码过
				Bitmap bitmap;
				// Resource bitmaps are scaled to a width-by-width square before they are cached.
				if (emoji.get(emoticonID) == null) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), emoticonID);
					//将图片大小修改过为固定值
					bitmap = ImageUtil.resizeImageByMatrix(bitmap, width, width);
					emoji.put(emoticonID, bitmap);
				}else bitmap = emoji.get(emoticonID);
				iSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
				// spanStart and spanEnd are keyed by the span's index in imageSpans, so entry i of
				// all three describes the same emoticon.
				int spanIndex = imageSpans.size();
				spanStart.put(spanIndex, start);
				spanEnd.put(spanIndex, end);
				imageSpans.add(iSpan);
			}
		}
		String newMsg;
		if (spanEnd.size() >= 1) {
			// When the text ends with an emoticon, the last span's exclusive end minus 1 equals
			// last, and then the whole marker text goes along with its span. For "a---123---",
			// last is 9 and the end is 10, so newMsg becomes "a".
			if (last == (spanEnd.get(spanEnd.size()-1)-1)) {
				newMsg = content.substring(0,spanStart.get(spanEnd.size()-1));
				imageSpans.remove(imageSpans.size()-1);
			}else {
				// Otherwise one character is dropped, so "a---123---b" becomes "a---123---". Every
				// kept span ends at or before last, which is newMsg's length, so re-applying the
				// spans stays in range.
				newMsg = content.substring(0,content.length()-1);
			}
		}else {
			// With no spans, an empty field stays empty instead of calling substring with an end
			// of -1.
			if (content.length() == 0) {
				newMsg = "";
			}else {
				newMsg = content.substring(0,content.length()-1);
			}
		}
		SpannableString messageSS = new SpannableString(newMsg);
		for (int i = 0; i < imageSpans.size(); i++) {
			messageSS.setSpan(imageSpans.get(i), spanStart.get(i),spanEnd.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		text.setText(messageSS);
		// Puts the cursor at the end of the shortened text.
		text.setSelection(newMsg.length());
	}
	
	/**
	 * 通过ID解析表情
	 * @param context
	 * @param content
	 * @return
	 */
	public static SpannableString convertStringToSpannableString(Context context, String content,String grep,int width,int height) {
		// Parses marker pairs like deleteEmoticonByID, but also accepts a name starting with "/",
		// read as an image file path. The text itself is kept, and each span covers a whole marker
		// region. When no pair qualifies, a span-free SpannableString is returned.
		List<ImageSpan> imageSpans = new ArrayList<ImageSpan>();
		//记录图片开始和结束的坐标
		Map<Integer, Integer> spanStart = new HashMap<Integer, Integer>();
		Map<Integer, Integer> spanEnd = new HashMap<Integer, Integer>();
		//Pattern名为样板
		Pattern expressionName = Pattern.compile(grep);
		//对比
		Matcher m = expressionName.matcher(content);
		while (m.find()) {
			int start = m.start();
			int nameStart = m.end();
			if (m.find()) {
				int end = m.end();
				int endStart = m.start();
				String emoName = content.substring(nameStart,endStart);
				// matches needs the whole name to be digits or to start with "/", so the name is
				// never empty and substring(0,1) below is in range.
				if (!emoName.matches("\\d+|/.*")) continue;
				//ID
				int emoticonID;
				if (!emoName.substring(0,1).equals("/")) {
					emoticonID = Integer.parseInt(emoName);
				}else {
					// Path names use key 0 for the cache lookup.
					emoticonID = 0;
				}
				ImageSpan iSpan = null;
				//该动画已经在emoji的Map中解码过
				Bitmap bitmap;
				String path;
				if (emoji.get(emoticonID) == null) {
					if (emoName.substring(0,1).equals("/")) {
						path = emoName;
						// Path images are not put in emoji, so each call decodes the file again.
						// They are scaled by resizeImageByScale from their own size, not by width
						// and height.
						bitmap = BitmapFactory.decodeFile(path);
						if (bitmap != null) {
							bitmap = resizeImageByScale(context, bitmap, bitmap.getWidth(), bitmap.getHeight());
						}else{
							LogUtil.logi("udp解码图片出现错误:"+emoName);
						}
					}else {
						bitmap = BitmapFactory.decodeResource(context.getResources(), emoticonID);
						//将图片大小修改过为固定值
						bitmap = ImageUtil.resizeImageByMatrix(bitmap, width, height);
						emoji.put(emoticonID, bitmap);
					}
				}else bitmap = emoji.get(emoticonID);
				
				iSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
				int spanIndex = imageSpans.size();
				spanStart.put(spanIndex, start);
				spanEnd.put(spanIndex, end);
				imageSpans.add(iSpan);
			}
		}
		if (imageSpans.size() > 0) {
			SpannableString ss = new SpannableString(content);
			for (int i = 0; i < imageSpans.size(); i++) {
				ImageSpan iSpan = imageSpans.get(i);
				ss.setSpan(iSpan, spanStart.get(i), spanEnd.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ss;
		}else {
			return new SpannableString(content);
		}
	}
	
	/**
	 * Covers all of content with one image span. content is passed to
	 * ImageUtil.resizeImageByOptionsBestBitmap with a third of DeviceInfo.sWidth as both bounds.
	 */
	public static SpannableString getSPannable(Context context,String content) {
		SpannableString ss = new SpannableString(content);
		Bitmap bitmap = ImageUtil.resizeImageByOptionsBestBitmap(content, context.getResources(), DeviceInfo.sWidth/3,DeviceInfo.sWidth/3);
		ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
		ss.setSpan(imageSpan, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
		
	}
	/**
	 * 通过百分比缩放图片
	 * @param bitmap
	 * @param w
	 * @param h
	 * @return
	 */
	private static Bitmap resizeImageByScale(Context context,Bitmap bitmap, int w, int h) {  
	    // Scales the bitmap so its longer side becomes DeviceInfo.sWidth / 2.5, keeping the aspect
	    // ratio. With sWidth 1080 the target is 432, so an 864 by 600 image gets scale 0.5 and
	    // comes out 432 by 300. A square image takes the height branch, with the same target. A
	    // scale above 1 enlarges. w and h must not exceed the bitmap's size, since createBitmap
	    // reads that area from it.
	    Bitmap bitmapTmp = bitmap;  
	    int width = w;     
	    int height = h;  
	    
	    float scale; //在最长边的基础上缩放
	    float scaleWidthRatio;
	    float scaleHeightRatio;
	    
	    float widthRationWeight = 2.5f;
	    float heightRatioWeight = 2.5f;
	    
	    float ceriateWidth = DeviceInfo.sWidth/widthRationWeight;
	    float ceriateHeight = DeviceInfo.sWidth/heightRatioWeight;
	    
	    if (width > height) {	//长边是宽
	    	scaleWidthRatio = 1.0f*ceriateWidth/w;
	    	scale = scaleWidthRatio;
		}else { 	//长边是高
			scaleHeightRatio = 1.0f*ceriateHeight/h;
			scale = scaleHeightRatio;
		}
	     
	    // 获得缩放比例     
	    Matrix matrix = new Matrix();
	    //只有大于1才变大，小于1就变小
	    matrix.postScale(scale, scale);
	    // 获得新的图片     
	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmapTmp, 0, 0, width,  height, matrix, true);   
	    //创建圆角
	    resizedBitmap = ImageUtil.toRoundCorner(resizedBitmap, DensityUtil.dp2px(context, 3.0f));
	    return resizedBitmap;  
	}
	
	/**
	 * 得到图片
	 */
	public static Bitmap getPicReplaceBitmap(String str){
		// Only the first two "---" matches are used, and the name between them is decoded as a
		// file when it starts with "/". null is returned for a resource-ID name, for fewer than
		// two markers, and when decodeFile fails.
		String grep = "---";
		Pattern p =  Pattern.compile(grep);
		Matcher m1 = p.matcher(str);
		if (m1.find()) {
			int nameStart = m1.end();
			if (m1.find()) {
				int nameEnd = m1.start();
				String emoName = str.substring(nameStart,nameEnd);
				if (emoName.substring(0,1).equals("/")) {
					
					return BitmapFactory.decodeFile(emoName);
				}else {
					return null;
				}
			}else {
				return null;
			}
		}else {
			return null;
		}
	}
}
