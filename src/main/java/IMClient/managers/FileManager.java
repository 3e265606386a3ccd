/*
 * Builds the client's file requests and handles thumbnail data coming back from the server.
 * download queues a request tagged with the handler's hashCode and keeps the handler in this
 * class's map. The reply then passes through fileTransferProcess into downloadProcess, which reads
 * one block from the socket, splits it by the listed sizes, writes each slice to a cached
 * thumbnail path and calls that handler once per written file. uploadThumbnail writes a JSON
 * header and then the file bytes straight to the file socket channel. downloadRequirementPic
 * queues its request but registers its handler in MsgSelector.handlers instead.
 */
package IMClient.managers;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.core.Client;
import IMClient.core.MsgSelector;
import IMClient.core.UserData;
import IMClient.fileTransfer.FileTransferHelper;
import IMClient.queue.OutMsgQueue;
import IMClient.util.SocketChannelHelper;

import com.ixdera.Util.FileUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.queue.GetThumbnailQueueHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理文件相关请求
 * <p>
 * 注:
 * <li> 处理好 handlers 的添加及删除
 */
public class FileManager extends UsersInformation {

    /**
     * Keyed by handler.hashCode(), the same number sent as "hc". Entries are added in download and
     * looked up in downloadProcess.
     */
    private static Map<Integer, Handler> handlers = new HashMap<>();

    /**
     * 向服务器发送下载文件请求，等待服务器响应
     *
     * @param user_ids 要下载的文件的用户ID
     * @param handler  处理
     */
    public static void download(JSONArray user_ids, Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "fileTransfer");
        jsonObject.put("fileTransferType", "download");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("user_ids", user_ids);
        // fileTransferProcess later reads "hc" back from the incoming object to find this handler.
        // A second handler with an equal hashCode replaces the first one in the map.
        jsonObject.put("hc", handler.hashCode());

        handlers.put(handler.hashCode(), handler);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * 上传文件到服务器,打包好上传到服务器一切格式
     *
     * @param user_id 用户ID
     * @param handler 处理
     * @param path    文件路径
     */
    private static void upload(String user_id, SocketChannel socketChannel, String path, Handler handler) throws JSONException, IOException {
        // The pooled buffer variable is reassigned by getReadFileByteBuffers. The finally block
        // releases whichever buffer it holds at that point.
        ByteBuffer buffer = ByteBufferManager.getByteBuffer2M();

        try {
            RandomAccessFile raf = new RandomAccessFile(new File(path), "r");

            FileChannel fc = raf.getChannel();

            int size = (int) fc.size();

            LogUtil.logi("fileChannel.size()1:" + fc.size());

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", "fileTransfer");
            jsonObject.put("fileTransferType", "upload");
            jsonObject.put("u_id", user_id);
            // The byte count goes out as a string so the receiver knows how many file bytes follow
            // the header.
            jsonObject.put("s", String.valueOf(size));

            LogUtil.logi("上传文件的JSON内容:" + jsonObject.toString());

            // The whole file is read into the buffer before anything is written. A read failure
            // therefore sends nothing on the channel.
            buffer = FileTransferHelper.getReadFileByteBuffers(buffer, fc);

            //先传送JSON数据，以进行约束，表征后面发来的是指定大小的图片
            SocketChannelHelper.writeContent(socketChannel, jsonObject.toString());

            //传送图片
            SocketChannelHelper.writeBuffer(socketChannel, buffer, handler);

            raf.close();

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so the caller sees the failure. The
            // finally block still returns the buffer to the pool.
            throw e;
        } finally {
            ByteBufferManager.releaseByteBuffer2M(buffer);
        }
    }

    public static void uploadThumbnail(String path, Handler handler) throws JSONException, IOException {
        // Uses the dedicated file socket channel and writes directly, not through OutMsgQueue.
        upload(UserData.user_id, Client.fileSocketChannel, path, handler);
    }


    @SuppressWarnings("Duplicates")
    public static ByteBuffer[] fileTransferProcess(JSONObject object, SocketChannel socketChannel) throws JSONException, IOException {
        // "user_ids" and "s" are parallel arrays: entry i of "s" is the byte count of the
        // thumbnail for entry i of "user_ids".
        JSONArray user_ids = object.getJSONArray("user_ids");
        JSONArray sizes = object.getJSONArray("s");
        int handlerCode = object.getInt("hc");

        LogUtil.logi("有头像文件来了:" + object.toString());

        // Only the "thumbnail" type is ever passed from here. Errors are handled inside
        // downloadProcess, so the completion log below runs even after one.
        downloadProcess(handlerCode, "thumbnail", user_ids, sizes, socketChannel);

        LogUtil.logi("文件下载处理完成,开始执行用户指定的handler");
        return null;
    }

    private static void downloadProcess(int handlerCode, String type, JSONArray user_ids, JSONArray sizes, SocketChannel socketChannel) {
        ByteBuffer buffer = ByteBufferManager.getByteBuffer2M();
        try {
            // For example, sizes [1200, 800] give totalSize 2000. Bytes 0–1199 go to the first id
            // and bytes 1200–1999 to the second.
            int totalSize = 0;
            for (int i = 0; i < sizes.length(); i++) {
                totalSize += sizes.getInt(i);
            }

            //读取数据
            buffer = SocketChannelHelper.readBuffer(buffer, socketChannel, totalSize);
            // Slices are taken from the start of the buffer's backing array, in the same order as
            // the sizes array.
            byte[] allBuffer = buffer.array();
            int index = 0;

            //分离数据，把文件写入指定路径
            for (int i = 0; i < sizes.length(); i++) {
                int size = sizes.getInt(i);
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                bas.write(allBuffer, index, size);
                // index advances before the id is checked. An id that is rejected below still
                // consumes its slice, so later files stay aligned.
                index += size;
                String userIDForDownloadFile = user_ids.getString(i);
                switch (type) {
                    case "thumbnail":
                        // An id that fails isPlainFileName is logged and skipped. No file is
                        // written and no handler is called for it.
                        if (!isPlainFileName(userIDForDownloadFile)) {
                            LogUtil.logi("无效的user_id:" + userIDForDownloadFile);
                            break;
                        }
                        String outPath = PicturesCacheManager.getCachedThumbnailPath(userIDForDownloadFile);
                        // RandomAccessFile in "rw" mode does not truncate. Deleting first keeps an
                        // older, longer file from leaving stale bytes after the new data.
                        FileUtil.deleteFile(outPath);
                        RandomAccessFile randomAccessFile = new RandomAccessFile(outPath, "rw");
                        randomAccessFile.write(bas.toByteArray());
                        randomAccessFile.close();

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("u_id", userIDForDownloadFile);
                        LogUtil.logi("一个头像图片接收完成，user_id:" + userIDForDownloadFile);
                        // Each handler call receives {"u_id": id} and a null second argument.
                        handlers.get(handlerCode).handle(jsonObject, null);
                        GetThumbnailQueueHandler.hasDownload.remove(userIDForDownloadFile);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException | IOException e) {
            // Errors are printed and swallowed. Any slices after the failing one are not
            // processed.
            e.printStackTrace();
        } finally {
            ByteBufferManager.releaseByteBuffer2M(buffer);
        }
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing '/', '\' or a NUL character. For
     * example, "123" passes and "../x" fails.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }


    /**
     * 从服务器请求下载需求中的图片
     *
     * @param fileNames 需求中的图片的名字
     */

    public static void downloadRequirementPic(String user_id, JSONArray fileNames, JSONArray fileSizes, Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", "downloadRequirePic");
        jsonObject.put("u_id", user_id);
        jsonObject.put("fileName", fileNames);
        jsonObject.put("fileSizes", fileSizes);
        jsonObject.put("hc", handler.hashCode());

        // The reply to this request is routed through MsgSelector's handler map, not this class's
        // map.
        MsgSelector.handlers.put(handler.hashCode(), handler);

        OutMsgQueue.putToMsgQueue(jsonObject);
    }
}
