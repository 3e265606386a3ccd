// Stand-in for the app's chat server and the web sites it reads, written from the client's code for tests; not the real server.
package standin;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the chat server (TCP message and file ports, UDP port) and the web stand-in, then prints
 * "standin ready". Options are --name=value; each may also be given as -Dstandin.name=value.
 */
public final class Main {

    static final String USAGE = "options: --bind=127.0.0.1 --msg-port=6001 --file-port=6008 --udp-port=6002"
            + " --http-port=80 --files=DIR --settings=FILE --players=FILE --update-file=FILE";

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            if (a.equals("-h") || a.equals("--help")) {
                System.out.println(USAGE);
                return;
            }
            int eq = a.indexOf('=');
            if (!a.startsWith("--") || eq < 0) {
                System.err.println("unknown argument: " + a + "\n" + USAGE);
                System.exit(2);
            }
            opts.put(a.substring(2, eq), a.substring(eq + 1));
        }
        File base = new File(opt(opts, "files", defaultBase().getPath()));
        InetAddress bind = InetAddress.getByName(opt(opts, "bind", "127.0.0.1"));
        int msgPort = Integer.parseInt(opt(opts, "msg-port", "6001"));
        int filePort = Integer.parseInt(opt(opts, "file-port", "6008"));
        int udpPort = Integer.parseInt(opt(opts, "udp-port", "6002"));
        int httpPort = Integer.parseInt(opt(opts, "http-port", "80"));
        File settings = new File(opt(opts, "settings", new File(base, "settings.properties").getPath()));
        File players = new File(opt(opts, "players", new File(base, "players.json").getPath()));
        File update = new File(opt(opts, "update-file", new File(base, "app-update.apk").getPath()));

        Settings settingsFile = new Settings(settings);
        ChatServer chat = new ChatServer(new Chat(settingsFile), bind, msgPort, filePort, udpPort);
        Web web = new Web(bind, httpPort, players, update, settingsFile);
        chat.start();
        web.start();

        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            chat.stop();
            web.stop();
            System.out.println("standin stopped");
            stop.countDown();
        }));
        // SIGTERM and SIGINT end the program with status 0 (the hook above closes the ports).
        for (String sig : new String[] {"TERM", "INT"}) {
            try {
                sun.misc.Signal.handle(new sun.misc.Signal(sig), s -> System.exit(0));
            } catch (Throwable e) {
                // default handling (status 143/130) where the signal cannot be caught
            }
        }
        System.out.println("standin ready (chat " + bind.getHostAddress() + ":" + msgPort + "/" + filePort
                + " udp " + udpPort + ", http " + httpPort + ")");
        System.out.flush();
        stop.await();
    }

    private static String opt(Map<String, String> opts, String name, String def) {
        String v = opts.get(name);
        if (v == null) v = System.getProperty("standin." + name);
        return v == null ? def : v;
    }

    /** The folder above the jar's folder (target/ or target/classes/ → stubs/server). */
    private static File defaultBase() {
        try {
            File code = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File dir = code.isFile() ? code.getParentFile() : code;
            while (dir != null && !new File(dir, "settings.properties").isFile()) {
                dir = dir.getParentFile();
            }
            if (dir != null) return dir;
        } catch (Exception e) {
            // fall through
        }
        return new File(".");
    }
}
