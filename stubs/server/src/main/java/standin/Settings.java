// Stand-in for the app's chat server and the web sites it reads, written from the client's code for tests; not the real server.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The settings file (versionName, downloadSite, notification), read anew on every call of load(). */
final class Settings {
    static final String DEFAULT_SITE = "http://chat-host.example/download/app-update.apk";

    final File file;
    String versionName = "1.0";
    String downloadSite = DEFAULT_SITE;
    String notification = "";

    Settings(File file) {
        this.file = file;
    }

    /** Returns a fresh copy read from the file; defaults where the file or a key is missing. */
    Settings load() {
        Settings s = new Settings(file);
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception e) {
            System.err.println("[standin] settings not read (" + file + "): " + e.getMessage());
        }
        s.versionName = p.getProperty("versionName", s.versionName).trim();
        s.downloadSite = p.getProperty("downloadSite", s.downloadSite).trim();
        s.notification = p.getProperty("notification", s.notification);
        return s;
    }
}
