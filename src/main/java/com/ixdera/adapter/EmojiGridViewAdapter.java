/*
 * Shows emoji drawable resources in a grid, one cell per resource id in the list. Each bitmap is
 * decoded and scaled to a square of GenealFragEmoji.emoticonWidth on first display, then reused
 * from the bitmaps map, which this class never empties.
 */
package com.ixdera.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdera.R;
import com.ixdera.Util.ImageUtil;
import com.ixdera.fragments.GenealFragEmoji;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmojiGridViewAdapter extends BaseAdapter {
   
   Activity context;
   LayoutInflater layoutInflater;
   /**
    * Keyed by drawable resource id and holding the scaled bitmap, so scrolling back to a cell does
    * not decode it again.
    */
   Map<Integer, Bitmap> bitmaps=new HashMap<Integer,Bitmap>();

   List<Integer> IDs;
   
   LinearLayout ll_gridRoot;
   
   public EmojiGridViewAdapter(Activity context, List<Integer> IDs) {
	   
	  layoutInflater= LayoutInflater.from(context);
      this.IDs = IDs;
      this.context=context;
   }

   @Override
   public int getCount() {
      return IDs.size();
   }

   @Override
   public Object getItem(int index) {
      // Returns the resource id, not the position.
      return IDs.get(index);
   }

   @Override
   public long getItemId(int index) {
      return index;
   }



   @SuppressLint("InflateParams")
@Override
   public View getView(final int index, View view, ViewGroup parent) {
       Holder holder = null;
       final Integer resId=IDs.get(index);
       if (view == null)
       {
          holder = new Holder();
          view = layoutInflater.inflate(R.layout.emo_image, null);
          holder.imageView = (ImageView) view.findViewById(R.id.iv_emo);
          holder.relativeLayout = (RelativeLayout) view.findViewById(R.id.rl_emo);
          view.setTag(holder);
       } else {
          holder = (Holder) view.getTag();
       }

       Bitmap bitmap;
       // A cache miss decodes the full resource and resizes it. A later change to emoticonWidth
       // does not affect bitmaps that are already stored.
       if(bitmaps.get(resId)==null){
    	   bitmap=BitmapFactory.decodeResource(context.getResources(), resId);
    	   bitmap=ImageUtil.resizeImageByMatrix2(bitmap, GenealFragEmoji.emoticonWidth, GenealFragEmoji.emoticonWidth);
    	   bitmaps.put(resId, bitmap);
       }
       else{
    	   bitmap=bitmaps.get(resId);
       }
       holder.imageView.setImageBitmap(bitmap);
       // Records the bound resource id on the row's holder, so code that holds the cell view can
       // tell which emoji it shows.
       holder.ID=resId;

       return view;
   }
   
   public List<Integer> getIDs(){
	   return IDs;
   }

   public class Holder {
      public ImageView imageView;
      public RelativeLayout relativeLayout;
      public int ID;
   }
}
