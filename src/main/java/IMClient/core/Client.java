/*
 * Holds the client's networking state in static fields shared by every thread. connect opens one
 * non-blocking SocketChannel per host/port pair and waits for each to finish connecting. It then
 * registers each channel for reads on one shared Selector and starts the message selector and the
 * UDP selector on the thread pool. initThreadPool must run before connect, because startThread and
 * startUdpThread submit to threadPool.
 */
package IMClient.core;

import IMClient.udp.core.UdpClient;
import IMClient.udp.core.UdpSelector;

import com.ixdera.Util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public final class Client {

    public static Selector selector;
    public static SocketChannel socketChannel;
    public static SocketChannel fileSocketChannel;
    public static ExecutorService threadPool;
    public static String charsetName = "UTF-8";
    public static JSONArray sizeJsonArray = new JSONArray();

    /**
     * The arrays are read in parallel by index, so ports and socketChannels need at least as many
     * entries as hostNames, and each opened channel is written into socketChannels. Returns false
     * if waiting is interrupted or finishConnect throws IOException, and channels opened before
     * that are not closed here. Selector.open failures propagate as IOException.
     */
    public static boolean connect(String[] hostNames, int[] ports, SocketChannel[] socketChannels) throws IOException {
        //创建多路复用器
        selector = Selector.open();
        LogUtil.logi("需要连接地址的数量：" + hostNames.length);

        //注册地址
        for (int i = 0; i < hostNames.length; i++) {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(hostNames[i], ports[i]);
            LogUtil.logi("连接地址：" + inetSocketAddress);
            socketChannels[i] = SocketChannel.open();
            socketChannels[i].configureBlocking(false);

            if (socketChannels[i].connect(inetSocketAddress))
                LogUtil.logi("建立连接成功");
            else
                LogUtil.logi("建立连接失败，正在尝试再次建立");
            try {
                // Polls finishConnect every 100 ms until the channel is connected, issuing connect
                // again only when no connection attempt is pending.
                while (!socketChannels[i].finishConnect()) {
                    if (!socketChannels[i].isConnectionPending()) {
                        LogUtil.logi("在连接");
                        socketChannels[i].connect(inetSocketAddress);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            LogUtil.logi("成功连接地址:" + inetSocketAddress);

            //对每个连接注册监听事件
            registerListener(socketChannels[i]);

            // Index 0 always becomes the main channel. Index 1 becomes the file channel only when
            // exactly two ports are given, as in LDFConnection's {port, filePort}.
            if (i == 0)
                socketChannel = socketChannels[i];
            if ((ports.length == 2) && i == 1)
                fileSocketChannel = socketChannels[i];
        }

        //开启线程监听事件
        startThread();
        startUdpThread();
        return true;
    }

    //register Listener
    public static void registerListener(SocketChannel sc) {
        try {
            synchronized (Client.class) {
                //因为一开始主线程会阻塞在select,所以他不会放锁,这会阻塞注册监听事件
                // 所以在注册监听之前,用selector.wakeup(),将主线程从block状态激活,同时获取锁,在注册完监听事件后, 退出同步块释放锁,让主线程重新进入block状态
                Client.selector.wakeup();
                // Only OP_READ is registered; writes go directly through SocketChannelHelper in
                // OutMsgQueueHandler.
                sc.register(Client.selector, SelectionKey.OP_READ);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a cached pool, which starts a new thread for each long-running selector task
     * submitted to it.
     */
    public static void initThreadPool() {
        threadPool = Executors.newCachedThreadPool();
    }

    private static void startThread() {
        MsgSelector msgSelector = new MsgSelector();
        threadPool.submit(msgSelector);
    }

    private static void startUdpThread() {
        UdpClient.startClient();
        UdpSelector udpSelector = new UdpSelector();
        threadPool.submit(udpSelector);
    }
}
