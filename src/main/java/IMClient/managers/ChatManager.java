/*
 * Sends and receives one-to-one chat text and pictures. For outgoing items it uses direct UDP when
 * UdpClient.udpAddress already holds the peer's address. If there is no address and the peer is
 * known to be offline, the item is relayed through the server over TCP. Otherwise it asks
 * UdpClient to punch a hole with a 3000 timeout, and an AfterHole handler later picks UDP or TCP.
 * Pictures sent over TCP go out as a JSON header followed by the raw bytes, using a pooled buffer
 * that is released in every case. A received picture is read by its declared size, saved to the
 * cache, and passed to MessageManager as a message holding its path.
 */
package IMClient.managers;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.core.Client;
import IMClient.core.MsgSelector;
import IMClient.core.UserData;
import IMClient.fileTransfer.FileTransferHelper;
import IMClient.queue.OutMsgQueue;
import IMClient.udp.core.UdpClient;
import IMClient.udp.core.UdpSendDataHelper;
import IMClient.util.RequestJsonMaker;
import IMClient.util.SocketChannelHelper;

import com.ixdera.Util.LogUtil;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.chatMessage.MessageManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager {
    /**
     * The handler is stored under its hashCode and the same code is sent as "hc" so the reply can
     * be routed back. It is registered before queueing so an early reply finds it. Two handlers
     * with equal hash codes overwrite each other.
     */
    public static void getOfflineMessage(Handler handler) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "getOfflineMsg");
        jsonObject.put("u_id", UserData.user_id);
        jsonObject.put("hc", handler.hashCode());
        MsgSelector.handlers.put(handler.hashCode(), handler);
        OutMsgQueue.putToMsgQueue(jsonObject);
    }

    /**
     * Three cases: address known, so send by UDP; no address and online is false, so relay by TCP;
     * no address and online is null or true, so punch a hole first.
     */
    public static void sendMessage(String to, String msg, String time) throws JSONException {
        final InetSocketAddress inetSocketAddress = UdpClient.udpAddress.get(to);
        if (inetSocketAddress == null) {//之前没有找服务器要过地址，在这里找服务器要;如果那边的用户不在线也不行
            // A null status means the peer's presence is unknown, and this is treated like online
            // so hole punching is tried.
            Boolean online = UdpClient.online.get(to);
            if (online != null && !online) {
                LogUtil.logi(to + " " + "用户不在线，从服务器转发...");
                sendMessageByTcp(to, msg, time);
            } else
                UdpClient.hole(to, new AfterHoleHandlerMsg(to, msg, time), 3000);
        }//先去打个洞
        else
            UdpSendDataHelper.sendChatMessage(to, msg, time);
    }

    /**
     * Holds a pending text message until hole punching ends. handle ignores its arguments and
     * judges success only by whether an address for the peer has now appeared.
     */
    private static class AfterHoleHandlerMsg implements Handler {
        private String to;
        private String msg;
        private String time;

        public AfterHoleHandlerMsg(String to, String msg, String time) {
            this.to = to;
            this.msg = msg;
            this.time = time;
        }

        @Override
        public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
            try {
                InetSocketAddress inetSocketAddress = UdpClient.udpAddress.get(to);
                if (inetSocketAddress == null) {
                    LogUtil.logi("UDP打洞失败，用户的地址为空，或许用户不在线,从服务器转发信息");
                    sendMessageByTcp(to, msg, time);
                } else {
                    LogUtil.logi("UDP打洞成功，准备发送数据...");
                    UdpSendDataHelper.sendChatMessage(to, msg, time);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Relays through the server by queueing a request built by RequestJsonMaker from the logged-in
     * id.
     */
    public static void sendMessageByTcp(String to, String msg, String time) throws JSONException {
        JSONObject json = RequestJsonMaker.sendSingleChatMsg(UserData.user_id, to, msg, time);
        OutMsgQueue.putToMsgQueue(json);
    }

    /**
     * Same three-way choice as sendMessage, applied to a picture file.
     */
    public static void sendPicMessage(String to, String time, String path) throws JSONException, IOException {
        final InetSocketAddress inetSocketAddress = UdpClient.udpAddress.get(to);
        if (inetSocketAddress == null) {//之前没有找服务器要过地址，在这里找服务器要;如果那边的用户不在线也不行
            Boolean online = UdpClient.online.get(to);
            LogUtil.logi("online:" + online);
            LogUtil.logi("to:" + to);
            if (online != null && !online) {
                LogUtil.logi(to + " " + "用户不在线，从服务器转发...");
                sendPicMessageByTcp(to, time, path);
            } else
                UdpClient.hole(to, new AfterHoleHandlerPic(to, time, path), 3000);
        }//先去打个洞
        else
            UdpSendDataHelper.sendFile(to, time, path);
    }

    /**
     * Picture counterpart of AfterHoleHandlerMsg, with the same address re-check deciding between
     * UDP and TCP.
     */
    private static class AfterHoleHandlerPic implements Handler {
        private String time;
        private String to;
        private String path;

        public AfterHoleHandlerPic(String to, String time, String path) {
            this.time = time;
            this.to = to;
            this.path = path;
        }

        @Override
        public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
            InetSocketAddress inetSocketAddress = UdpClient.udpAddress.get(to);
            if (inetSocketAddress == null) {
                LogUtil.logi("UDP打洞失败，用户的地址为空，或许用户不在线,从服务器转发聊天图片");
                sendPicMessageByTcp(to, time, path);
            } else {
                LogUtil.logi("UDP打洞成功，准备发送图片数据...");
                UdpSendDataHelper.sendFile(to, time, path);
            }
        }
    }

    /**
     * Writes the header, whose "s" holds the file size as a string, before the bytes, because the
     * receiver reads exactly that many bytes after the header. A file larger than the pooled
     * buffer's capacity makes limit throw IllegalArgumentException, which is not caught here.
     */
    private static void sendPicMessageByTcp(String to, String time, String path) {
        ByteBuffer byteBuffer = ByteBufferManager.getByteBuffer2M();
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
            int size = (int) randomAccessFile.length();
            FileChannel fileChannel = randomAccessFile.getChannel();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "sendChatPic");
            jsonObject.put("u_id", UserData.user_id);
            jsonObject.put("to", to);
            jsonObject.put("s", String.valueOf(size));
            jsonObject.put("time", time);

            // Header and payload are written directly to Client.socketChannel, not through
            // OutMsgQueue, so the bytes follow their header on the stream.
            SocketChannelHelper.writeContent(Client.socketChannel, jsonObject.toString());

            // Returns the same buffer, filled and flipped, and closes the file channel.
            byteBuffer = FileTransferHelper.getReadFileByteBuffers(byteBuffer, fileChannel);

            SocketChannelHelper.writeBuffer(Client.socketChannel, byteBuffer, null);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // The pooled buffer goes back to the pool on success and failure alike.
            ByteBufferManager.releaseByteBuffer2M(byteBuffer);
        }
    }

    public static void receivePicMessage(SocketChannel socketChannel, JSONObject jsonObject) {
        ByteBuffer byteBuffer = ByteBufferManager.getByteBuffer2M();
        try {
            LogUtil.logi("接收聊天图片...");
            String from = jsonObject.getString("u_id");
            String time = jsonObject.getString("time");
            String size = jsonObject.getString("s");
            String to = jsonObject.getString("to");
            String outPath = PicturesCacheManager.getChatPicPath(from, time);
            File to_file = new File(outPath);
            // Reads exactly "s" bytes from the socket. A non-numeric "s" throws
            // NumberFormatException, which this catch does not cover.
            byteBuffer = SocketChannelHelper.readBuffer(byteBuffer, socketChannel, Integer.valueOf(size));
            byteBuffer.flip();
            // The path check runs after the payload is read, so rejected bytes are still drained
            // from the socket and the stream stays aligned.
            if (hasParentReference(from) || hasParentReference(time) || hasParentReference(to_file.getPath()))
                throw new IOException("聊天图片路径无效: " + to_file.getPath());
            // Deletes any existing file at this path and replaces it with the received bytes.
            FileTransferHelper.writeToFileChannel(to_file.getPath(), byteBuffer);
            jsonObject = new JSONObject();
            jsonObject.put("u_id", from);
            // The chat layer gets the local file path wrapped between "---" markers in place of
            // message text.
            jsonObject.put("msg", "---" + to_file.getPath() + "---");
            jsonObject.put("time", time);
            jsonObject.put("to", to);

            MessageManager.handle(jsonObject);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        } finally {
            ByteBufferManager.releaseByteBuffer2M(byteBuffer);
        }
    }

    /**
     * Splits on both "/" and "\" and matches whole segments only. For example, "a/../b" gives "a",
     * "..", "b" and returns true, while "a..b" stays one segment and returns false.
     */
    private static boolean hasParentReference(String path) {
        for (String part : path.split("[/\\\\]")) {
            if (part.equals(".."))
                return true;
        }
        return false;
    }
}
