/*
 * Dispatches each received UDP JSON message by its type. Hole packets record the sender's source
 * address under its user id. udpResult and udpHasHole replies go to defaultHandle, which wakes a
 * thread waiting for a file-block or chat acknowledgement. Unknown types are only logged.
 */
package IMClient.udp.core;

import IMClient.udp.constants.UdpKeys;
import IMClient.udp.constants.UdpTypes;
import IMClient.udp.constants.UdpValues;

import com.ixdera.Util.LogUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理客户端收到的udp消息
 */
public class UdpInMsgMannager {

    /**
     * 静态方法，用于处理udp消息
     */
    public static void handle(JSONObject jsonObject, InetSocketAddress inetSocketAddress) throws JSONException,
            IOException {
        String type = jsonObject.getString(UdpTypes.type);
        switch (type) {
            case UdpTypes.hole:
                // The stored address is the packet's source, not anything in the message body.
                UdpClient.holeUdpAddress.put(jsonObject.getString(UdpKeys.user_id), inetSocketAddress);
                break;

            case UdpTypes.udpResult:
            case UdpTypes.udpHasHole:
                defaultHandle(jsonObject, inetSocketAddress);
                break;
            default:
                LogUtil.loge("不明确的json消息：" + jsonObject);
        }
    }

    private static void defaultHandle(JSONObject jsonObject,
                                      InetSocketAddress inetSocketAddress) throws JSONException {
        String result = jsonObject.getString(UdpKeys.result);
        // The hash code keys UdpSendDataHelper's maps of pending file and chat sends.
        int hashCode = jsonObject.getInt(UdpKeys.hashCode);
        if (result.equals(UdpValues.Result.fileTransfer)) {
            // 返回来的是正确的响应信息
            int index = jsonObject.getInt(UdpKeys.FileTransfer.index);
            LogUtil.logi("第" + index + "块数据发送成功");
            // The next block to send follows the acknowledged one: an acknowledgement for block 3
            // stores 4.
            index++;
            RandomAccessFile randomAccessFile = UdpSendDataHelper.randomAccessFileMap.get(hashCode);
            UdpSendDataHelper.sendFileIndex.put(randomAccessFile, index);

            // The hash code must match an entry in randomAccessFileMap; otherwise randomAccessFile
            // is null and synchronized throws. notify wakes one thread waiting on this file.
            synchronized (randomAccessFile) {
                randomAccessFile.notify();
            }

        } else if (result.equals(UdpValues.Result.chatMsg)) {

            // 返回来的是正确的响应信息
            JSONObject chatJson = UdpSendDataHelper.msgMap.get(hashCode);
            // The flag is set before notify, so the woken sender sees the acknowledgement. Result
            // values other than these two are ignored.
            UdpSendDataHelper.msgSignal.put(hashCode, true);

            synchronized (chatJson) {
                chatJson.notify();
            }
        }
    }
}
