// Stand-in for the app's chat server, written from the client's code for tests; not the real server.
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Network side: TCP message and file ports (same frames on both), UDP port. A frame is a 10-byte
 * header "[N]" plus filler, then N bytes of UTF-8 JSON, then raw bytes for a few request types.
 */
final class ChatServer {
    static final int HEADER = 10;
    static final long MAX_BINARY = 64L * 1024 * 1024;

    private final Chat chat;
    private final ServerSocket msgSocket;
    private final ServerSocket fileSocket;
    private final DatagramSocket udpSocket;

    ChatServer(Chat chat, InetAddress bind, int msgPort, int filePort, int udpPort) throws IOException {
        this.chat = chat;
        msgSocket = listen(bind, msgPort);
        fileSocket = listen(bind, filePort);
        udpSocket = new DatagramSocket(new InetSocketAddress(bind, udpPort));
    }

    private static ServerSocket listen(InetAddress bind, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(bind, port));
        return s;
    }

    void start() {
        daemon("accept-msg", () -> accept(msgSocket, true));
        daemon("accept-file", () -> accept(fileSocket, false));
        daemon("udp", this::udpLoop);
    }

    void stop() {
        close(msgSocket);
        close(fileSocket);
        udpSocket.close();
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    private void accept(ServerSocket server, boolean messagePort) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s, messagePort);
                daemon("conn-" + c.name, () -> read(c));
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("[standin] accept: " + e);
            }
        }
    }

    /** Reads frames until the peer goes away. */
    private void read(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            byte[] head = new byte[HEADER];
            while (true) {
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    break;
                }
                int n = headerLength(head);
                if (n < 0) {
                    System.err.println("[standin] " + c.name + ": bad header, closing");
                    break;
                }
                byte[] body = new byte[n];
                in.readFully(body);
                JSONObject m;
                try {
                    m = firstObject(new String(body, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    System.err.println("[standin] " + c.name + ": body is not a JSON object, closing");
                    break;
                }
                long size = binarySize(m);
                if (size < 0 || size > MAX_BINARY) {
                    System.err.println("[standin] " + c.name + ": bad binary size " + size + ", closing");
                    break;
                }
                byte[] bin = new byte[(int) size];
                in.readFully(bin);
                chat.handle(c, m, bin);
            }
        } catch (IOException e) {
            // connection lost
        } finally {
            c.close();
            chat.closed(c);
        }
    }

    /** N from the digits between '[' and ']'; whatever follows ']' is ignored. -1 if malformed. */
    static int headerLength(byte[] head) {
        int i = 0;
        while (i < head.length && head[i] == ' ') i++;
        if (i >= head.length || head[i] != '[') return -1;
        long n = 0;
        int digits = 0;
        for (i++; i < head.length && head[i] != ']'; i++) {
            if (head[i] == ' ') continue;
            if (head[i] < '0' || head[i] > '9') return -1;
            n = n * 10 + (head[i] - '0');
            digits++;
        }
        if (i >= head.length || digits == 0 || n > MAX_BINARY) return -1;
        return (int) n;
    }

    /** The first JSON object in text; what follows it is ignored. */
    static JSONObject firstObject(String text) {
        Object v = new JSONTokener(text).nextValue();
        if (!(v instanceof JSONObject)) throw new IllegalArgumentException("not an object");
        return (JSONObject) v;
    }

    /** How many raw bytes follow this request frame. */
    static long binarySize(JSONObject m) {
        String type = m.optString("type");
        switch (type) {
            case "sendChatPic":
                return parseLong(m.opt("s"));
            case "fileTransfer":
                return "upload".equals(m.optString("fileTransferType")) ? parseLong(m.opt("s")) : 0;
            case "releaseRequire":
            case "releaseExchange":
                if (m.has("s")) return parseLong(m.opt("s"));
                long sum = 0;
                JSONArray sizes = m.optJSONArray("fileSizes");
                for (int i = 0; sizes != null && i < sizes.length(); i++) sum += parseLong(sizes.opt(i));
                return sum;
            default:
                return 0;
        }
    }

    static long parseLong(Object o) {
        if (o == null) return 0;
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** UDP: 128-byte datagrams holding one JSON object plus stale filler. Nothing is ever sent back by UDP. */
    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (!udpSocket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udpSocket.receive(p);
            } catch (IOException e) {
                if (!udpSocket.isClosed()) System.err.println("[standin] udp: " + e);
                continue;
            }
            JSONObject m;
            try {
                m = firstObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.err.println("[standin] udp: datagram without a JSON object from " + p.getSocketAddress());
                continue;
            }
            chat.handleUdp(m, p.getAddress().getHostAddress(), p.getPort());
        }
    }

    /** One TCP connection. Frames are queued and written by the connection's own writer thread. */
    static final class Conn {
        private static int counter;
        private static final byte[] STOP = new byte[0];

        final Socket socket;
        final boolean messagePort;
        final String name;
        private final OutputStream out;
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        /** User this connection belongs to (set by login, or by u_id on a reconnect), or null. */
        String userId;

        Conn(Socket socket, boolean messagePort) throws IOException {
            this.socket = socket;
            this.messagePort = messagePort;
            this.out = socket.getOutputStream();
            synchronized (Conn.class) {
                this.name = (messagePort ? "msg" : "file") + "#" + (++counter);
            }
            daemon("write-" + name, this::writeLoop);
        }

        /** Queues header + JSON body + raw bytes as one write. */
        void send(JSONObject json, byte[]... bins) {
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            StringBuilder h = new StringBuilder("[").append(body.length).append(']');
            while (h.length() < HEADER) h.append(' ');
            int total = HEADER + body.length;
            for (byte[] b : bins) total += b.length;
            byte[] frame = new byte[total];
            System.arraycopy(h.toString().getBytes(StandardCharsets.US_ASCII), 0, frame, 0, HEADER);
            System.arraycopy(body, 0, frame, HEADER, body.length);
            int pos = HEADER + body.length;
            for (byte[] b : bins) {
                System.arraycopy(b, 0, frame, pos, b.length);
                pos += b.length;
            }
            queue.add(frame);
        }

        private void writeLoop() {
            try {
                while (true) {
                    byte[] f = queue.take();
                    if (f == STOP) break;
                    out.write(f);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // connection lost; the reader notices too
            }
        }

        void close() {
            queue.add(STOP);
            ChatServer.close(socket);
        }
    }
}
