/*
 * Moves whole files between disk and NIO ByteBuffers. One method replaces a file with a buffer's
 * remaining bytes. Two overloads fill a caller-supplied buffer from one channel or from several,
 * close those channels, and flip the buffer so it is ready to be written out.
 */
package IMClient.fileTransfer;

import com.ixdera.Util.FileUtil;
import com.ixdera.Util.LogUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileTransferHelper {
    public static void writeToFileChannel(String path, ByteBuffer byteBuffer) throws IOException {
        // The file is deleted first because opening it in "rw" mode does not truncate it, so an
        // older, longer file would keep trailing bytes past the new content.
        FileUtil.deleteFile(path);
        RandomAccessFile randomAccessFile=new RandomAccessFile(path,"rw");
        FileChannel fileOutputChannel=randomAccessFile.getChannel();
        int writeTotal = 0;
        // A single write may take fewer bytes than remain, so the loop runs until the buffer is
        // drained.
        while (byteBuffer.hasRemaining())
            writeTotal += fileOutputChannel.write(byteBuffer);
        // Forces content and metadata to storage before closing, so the file is complete once this
        // returns.
        fileOutputChannel.force(true);
        randomAccessFile.close();
        fileOutputChannel.close();
        LogUtil.logi("写出到文件的总字节数:" + writeTotal);
    }

    public static ByteBuffer getReadFileByteBuffers(ByteBuffer byteBuffer, FileChannel fileChannel) throws IOException {
        // Setting the limit to the file size makes the read loop stop at the exact file length.
        // The buffer's capacity must be at least the size, or limit throws
        // IllegalArgumentException.
        int fileSize = (int) fileChannel.size();
        byteBuffer.limit(fileSize);
        int readTotal = 0;
        while (byteBuffer.hasRemaining())
            readTotal += fileChannel.read(byteBuffer);
        LogUtil.logi("从文件读取到的总字节数:" + readTotal);
        fileChannel.close();
        // Flip sets limit to the bytes read and position to zero, so the caller reads from the
        // start.
        byteBuffer.flip();
        return byteBuffer;
    }

    public static ByteBuffer getReadFileByteBuffers(ByteBuffer byteBuffer, FileChannel[] fileChannels) throws IOException {
        int readTotal = 0;

        for (int i = 0; i < fileChannels.length; i++) {
            // Each channel gets one read call into the same buffer, appending after the previous
            // channel's bytes. End of stream (-1) counts as zero.
            int ret = fileChannels[i].read(byteBuffer);
            if (ret == -1)
                ret = 0;
            readTotal += ret;
        }

        LogUtil.logi("从文件读取到的总字节数:" + readTotal);
        for (int i = 0; i < fileChannels.length; i++) {
            fileChannels[i].close();
        }
        byteBuffer.flip();
        return byteBuffer;
    }
}
