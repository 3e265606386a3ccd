/*
 * Runs as a thread that endlessly takes JSON messages from OutMsgQueue and writes each one as text
 * to a socket channel chosen by its "type" field. Close messages go to both the main and the file
 * channel, file-transfer messages go only to the file channel, and every other type goes to the
 * main channel. A message without a type makes getString throw JSONException, which is printed,
 * and the loop goes on.
 */
package IMClient.MsgDispatcher;

import IMClient.constants.Types;
import IMClient.core.Client;
import IMClient.queue.OutMsgQueue;
import IMClient.util.SocketChannelHelper;

import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理客户端向服务器发送的消息
 */
public class OutMsgQueueHandler extends Thread {

    @Override
    public void run() {
        while (true) {
            try {
                JSONObject json = OutMsgQueue.takeFromMsgQueue();
                String type = json.getString(Types.type);
                switch (type) {
                    case Types.Account.close:
                        sendJson(Client.socketChannel, json);
                        sendJson(Client.fileSocketChannel, json);
                        break;
                    case Types.fileTransfer:
                        sendJson(Client.fileSocketChannel, json);
                        break;
                    default:
                        sendJson(Client.socketChannel, json);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendJson(SocketChannel socketChannel, JSONObject json) {
        SocketChannelHelper.writeContent(socketChannel, json.toString());
    }

}
