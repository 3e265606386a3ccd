/*
 * Shares static locks and wait conditions between threads: hole, waitResponse and p2pWaitResponse
 * belong to lock, and fileSend belongs to fileLock.
 */
package IMClient.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class LockManager {
	/** 和p2p连接 ***/
	public static Condition hole = null;
	/** 发送文件的锁 **/
	public static Condition fileSend = null;
	public static ReentrantLock fileLock = new ReentrantLock();
	public static ReentrantLock lock = new ReentrantLock();
	/** 总连接情况 **/
	public static Condition waitResponse = lock.newCondition();
	public static Condition p2pWaitResponse = lock.newCondition();
	static {
		// This block must stay below the lock field initializers, because static initialization
		// runs in textual order.
		hole = lock.newCondition();
		fileSend = fileLock.newCondition();
	}
}
