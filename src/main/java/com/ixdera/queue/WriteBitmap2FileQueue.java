/*
 * Writes a Bitmap through CompressUtil to the cache path that PicturesCacheManager gives for the
 * user. Despite the class name nothing is queued, and the write happens on the calling thread.
 */
package com.ixdera.queue;

import android.graphics.Bitmap;

import com.ixdera.Util.CompressUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.application.PicturesCacheManager;

import java.io.IOException;

public class WriteBitmap2FileQueue {

    public static void writeBitmap2File(String user_id, String imageType, String index, Bitmap bitmap){
        LogUtil.logi("写出一张图片-->user_id:" + user_id + " imageType:" + imageType + " index:" + index);
        try {
            // "picture" uses the index and passes 50, "thumbnail" ignores the index and passes 30,
            // and any other imageType is only logged.
            switch (imageType){
                case "picture":
                    String pictureFilePath = PicturesCacheManager.getCachedPicturePath(user_id, index);
                    CompressUtil.writeBitmapToFile(bitmap, 50, pictureFilePath);
                    break;
                case "thumbnail":
                    String thumbnailFilePath = PicturesCacheManager.getCachedThumbnailPath(user_id);
                    CompressUtil.writeBitmapToFile(bitmap, 30, thumbnailFilePath);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
