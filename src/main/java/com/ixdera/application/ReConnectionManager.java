/*
 * Replaces the client's socket connection after a failure. reconnectToServer drops the old
 * channel's registration with Client.selector and hands a worker to Client.threadPool. The worker
 * opens a new non-blocking channel to Constants.hostName and Constants.port, waits until it
 * connects, registers it through Client.registerListener, publishes it as Client.socketChannel and
 * then sends any pending content. On failure it only logs whether the network or the server is the
 * likely cause.
 */
package com.ixdera.application;

import IMClient.core.Client;
import IMClient.util.SocketChannelHelper;

import android.content.Context;

import com.ixdera.Util.Constants;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.NetUtil;
import com.ixdera.activity.APPEntryActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Client端重连管理器
 */
public class ReConnectionManager {

	/**
	 * 重新连接服务器
	 * @param socketChannel 旧的channel对象
	 * @param content 待发送消息
	 */
	public static void reconnectToServer(SocketChannel socketChannel,String content) {
		try {
			SelectionKey selectionKey = socketChannel.keyFor(Client.selector);
			// Cancel and close run under the Client.class lock that other code may also
			// synchronize on; if the old channel has no key for Client.selector, it is left
			// untouched.
			synchronized(Client.class){
				if(selectionKey != null)
				{
					selectionKey.cancel();
					selectionKey.channel().close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The application context taken from APPEntryActivity is used later only for the network
		// check when the reconnect fails.
		ConnectToServerThread connectToServerThread = new ConnectToServerThread(content,APPEntryActivity.applicationContext);
		Client.threadPool.submit(connectToServerThread);
	}

	/**
	 * 用于Client端重连Socket服务器，只负责和Server连接,连接未完成时会一直尝试
	 *
	 */
	private static class ConnectToServerThread extends Thread {

		private static String IMServer = "IMServer";
		private Context context;
		private String content;

		public ConnectToServerThread(String content,Context context) {
			super();
			this.context = context;
			this.content = content;
		}

		@Override
		public void run() {
			LogUtil.logi("重连线程开启...");
			if (connectIMServer()) {
				LogUtil.logi("重连成功");
				// A null content means a plain reconnect with nothing to resend.
				if(content != null){
					SocketChannelHelper.writeContent(Client.socketChannel,content);
				}
			} else {
				LogUtil.logi("重连失败");
				boolean isConnected = NetUtil.isConnected(context);
				if (!isConnected) {
					LogUtil.logi("连接断开,请检查您的网络");
				} else {
					LogUtil.logi("服务器异常，连接断开");
				}
			}
			}
			
			/**
			 * 建立socket连接
			 * 
			 * @param hostname
			 *            要连接的ip或主机名
			 * @param port
			 *            端口号
			 * @return SocketChannel对象，用于管理socket连接；连接失败时为null
			 */
			private SocketChannel connetToServer(String hostname,int port) {
				SocketChannel socketChannel = null;
				try {
					InetSocketAddress address = new InetSocketAddress(hostname, port);
					LogUtil.logi("连接地址："+address);
					socketChannel = SocketChannel.open();
					socketChannel.configureBlocking(false);
					// On a non-blocking channel, connect usually returns false. The loop then
					// polls finishConnect every 100 ms, with no upper bound, until it succeeds or
					// throws, and it calls connect again whenever no attempt is pending.
					if (!socketChannel.connect(address)) {
						LogUtil.logi("建立连接失败，正在尝试再次建立");
						while (!socketChannel.finishConnect()) {
							if (!socketChannel.isConnectionPending()) {
								LogUtil.logi("在连接");
								socketChannel.connect(address);
							}
							Thread.sleep(100);
						}
					} else {
						LogUtil.logi("建立连接成功");
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
				// Reached only on success, since both exception paths return null before this
				// point.
				Client.registerListener(socketChannel);
				return socketChannel;
	}

	private boolean connectIMServer() {
		SocketChannel tempSocketChannel = connetToServer(
				Constants.hostName, Constants.port);
		if (tempSocketChannel != null) {
			// Client.socketChannel is replaced only after the new channel has connected and been
			// registered.
			Client.socketChannel = tempSocketChannel;
			return true;
		} else
			return false;
	}
}
}
