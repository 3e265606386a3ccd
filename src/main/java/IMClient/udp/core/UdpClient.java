/*
 * Holds the client's UDP socket, the server's UDP address and three synchronized maps keyed by
 * peer id: addresses for direct sending, addresses seen in peers' hole packets, and online flags.
 * startClient must run before anything sends, because the socket stays null until then. hole runs
 * a server lookup on the client thread pool. HoleHandler turns the server's reply into map entries
 * and then calls the caller's handler, which reads the outcome from these maps.
 */
package IMClient.udp.core;

import IMClient.UserHandler.Handler;
import IMClient.core.Client;
import IMClient.udp.constants.UdpKeys;
import IMClient.udp.constants.UdpValues;

import com.ixdera.Util.Constants;
import com.ixdera.Util.LogUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpClient {
    
    /**
     * Bound to any free local port by startClient; it stays null if creation fails.
     */
    public static DatagramSocket datagramSocket = null;
    public static InetSocketAddress serverUdpAddress = null;// 服务器udp的地址

    // 本类在客户端，所以，在map里面，是存储你需要直接通信的用户的id和地址
    public static Map<String, InetSocketAddress> udpAddress = Collections.synchronizedMap(new HashMap<String, InetSocketAddress>());

    /**
     * Filled when a peer's hole packet arrives; HoleHandler moves an entry into udpAddress and
     * then removes it.
     */
    public static Map<String, InetSocketAddress> holeUdpAddress = Collections.synchronizedMap(new HashMap<String, InetSocketAddress>());//点击别人主动打洞，能够收到别人打洞的地址，这里这张表来存储一下
    public static Map<String, Boolean> online = Collections.synchronizedMap(new HashMap<String, Boolean>());

    public static void startClient() {
        try {
            // The server host and port come from Constants.
            serverUdpAddress = new InetSocketAddress(Constants.hostName, Constants.udpPort);
            datagramSocket = new DatagramSocket();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once. second is passed on as the wait in UdpOutMsgManager.holeAndGetAddress,
     * which goes to Object.wait, so it counts milliseconds: 3000 waits three seconds.
     */
    public static void hole(final String hole_id, final Handler handler, final int second) {
        Thread holeThread = new Thread() {
            public void run() {
                try {
                    UdpOutMsgManager.holeAndGetAddress(hole_id, new HoleHandler(hole_id, handler), second);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        Client.threadPool.submit(holeThread);
    }

    /**
     * Wraps the caller's handler. UdpOutMsgManager calls it with the server reply, or with null on
     * timeout or loss.
     */
    private static class HoleHandler implements Handler {
        private String hole_id = null;
        private Handler handler;

        public HoleHandler(String hole_id, Handler handler) {
            super();
            this.handler = handler;
            this.hole_id = hole_id;
        }

        @Override
        public void handle(JSONObject jsonObject, SocketChannel socketChannel) {

            LogUtil.logi("udp 打洞返回来的消息:" + jsonObject);
            try {
                // On a null reply the address is set to null, but the online flag is left as it
                // was.
                if (jsonObject == null) {
                    UdpClient.udpAddress.put(hole_id, null);
                } else {
                    int resultCode = -1;
                    // getString throws JSONException when result is missing; the catch below
                    // handles it, and the finally block still runs.
                    String result = jsonObject.getString(UdpKeys.result);
                    // 如果服务器告诉我，你要的人在线，但是又还没有存储他的地址，那么看一下holetable里面有没有，如果有，直接取出
                    switch (result) {
                        case UdpValues.Result.hasHole:
                            resultCode = 1;
                            break;
                        case UdpValues.Result.noAddress:
                            resultCode = 0;
                            break;
                    }
                    switch (resultCode) {
                        case 0:
                            LogUtil.logi("需要打洞的用户:" + hole_id + " 不在线");
                            UdpClient.udpAddress.put(hole_id, null);
                            UdpClient.online.put(hole_id, false);
                            break;
                        case 1:
                            // An address taken from the peer's own hole packet is preferred over
                            // the server's report, since it is the address those packets actually
                            // came from.
                            InetSocketAddress holeAddress = holeUdpAddress.get(hole_id);
                            if (holeAddress != null) {
                                UdpClient.udpAddress.put(hole_id, holeAddress);
                                UdpClient.online.put(hole_id, true);
                                // Removed once used, so a later lookup does not reuse this entry.
                                UdpClient.holeUdpAddress.remove(hole_id);
                            } else {
                                // Falls back to the hostname and port carried in the server reply.
                                String hostname = jsonObject.getString(UdpKeys.hostname);
                                int port = jsonObject.getInt(UdpKeys.port);
                                UdpClient.udpAddress.put(hole_id, new InetSocketAddress(hostname, port));
                                UdpClient.online.put(hole_id, true);
                            }
                            break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The wrapped handler is always called with nulls, whatever the result or
                // exception, so it has to read udpAddress and online itself.
                if (handler != null) {
                    handler.handle(null, null);
                }
            }

        }
    }

}
