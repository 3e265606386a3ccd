// Stand-in for the web sites the app reads (game-stats pages, network time, update package), written from the client's code for tests; not the real sites.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP stand-in, dispatching by path (all host names point here):
 * /playerDetail.php and /ajaxGetWarzone.php (game stats, from the players file), /img/NAME.png (a
 * small generated PNG), the path of the settings' downloadSite (the update package), / (time site:
 * only its Date header is read).
 */
final class Web {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "http");
        t.setDaemon(true);
        return t;
    });
    private final File players;
    private final File update;
    private final Settings settings;

    Web(InetAddress bind, int port, File players, File update, Settings settings) throws IOException {
        this.players = players;
        this.update = update;
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            System.err.println("[standin] http " + ex.getRequestMethod() + " " + ex.getRequestURI());
            String sitePath = URI.create(settings.load().downloadSite).getPath();
            if (path.equals("/playerDetail.php")) {
                JSONObject p = find("server", q.get("serverName"), q.get("playerName"));
                send(ex, 200, "text/html; charset=UTF-8", detailPage(p, q.get("playerName")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ajaxGetWarzone.php")) {
                JSONObject p = find("area", q.get("serverName"), q.get("playerName"));
                send(ex, 200, "text/html; charset=UTF-8", warzone(p).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.substring(5)));
            } else if (path.equals(sitePath) && update.isFile()) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(update.toPath()));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain; charset=UTF-8", "stand-in time site: read the Date header\n".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("[standin] http failed: " + e);
            send(ex, 500, "text/plain; charset=UTF-8", ("error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The player whose field serverKey ("server" or "area") and name match; read from the file on each request. */
    private JSONObject find(String serverKey, String server, String name) throws IOException {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(players.toPath()), StandardCharsets.UTF_8));
        JSONArray list = all.getJSONArray("players");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (p.optString(serverKey).equals(server) && p.optString("name").equals(name)) return p;
        }
        return null;
    }

    /** Markup shaped for GetGameInfoUtil's selectors. An unknown player gets a page with no level. */
    private static String detailPage(JSONObject p, String askedName) {
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(p == null ? askedName : p.getString("name")))
                .append(" - stand-in player page</title></head><body>\n");
        if (p == null) {
            h.append("<div class=\"error\"><p>stand-in: no such player on this server</p></div>\n</body></html>\n");
            return h.toString();
        }
        h.append("<div class=\"intro\">\n  <div><a href=\"#\"><img src=\"").append(esc(p.getString("icon")))
                .append("\" alt=\"icon\"></a><em>").append(esc(p.getString("level"))).append("</em><span>")
                .append(esc(p.getString("name"))).append("</span></div>\n</div>\n");
        h.append("<ul class=\"heroes\">\n");
        JSONArray heroes = p.optJSONArray("heroes");
        for (int i = 0; heroes != null && i < heroes.length(); i++) {
            JSONObject hero = heroes.getJSONObject(i);
            h.append("  <li champion-name-ch=\"").append(esc(hero.getString("name"))).append("\"><a href=\"#\"><img src=\"")
                    .append(esc(hero.getString("icon"))).append("\" alt=\"\"></a></li>\n");
        }
        h.append("</ul>\n");
        h.append("<div class=\"mod-tabs-content\"><table><tbody>\n");
        h.append("  <tr><th>模式</th><th>总场次</th><th>胜率</th><th>胜场</th><th>负场</th><th>更新时间</th></tr>\n");
        row(h, "匹配赛", p.optJSONObject("match"));
        row(h, "人机对战", p.optJSONObject("computer"));
        row(h, "极地大乱斗", p.optJSONObject("luandou"));
        h.append("</tbody></table></div>\n");
        JSONObject r = p.optJSONObject("rank");
        if (r != null) {
            h.append("<div class=\"mod-tabs-content hide\"><table><tbody>\n");
            h.append("  <tr><th>模式</th><th>段位</th><th>胜点</th><th>总场次</th><th>胜率</th><th>胜场</th><th>负场</th><th>更新时间</th></tr>\n");
            h.append("  <tr><td>排位赛</td>");
            cell(h, r.optString("tier") + " " + r.optString("division"));
            for (String k : new String[] {"points", "total", "rate", "wins", "losses", "updated"}) cell(h, r.optString(k));
            h.append("</tr>\n</tbody></table></div>\n");
        }
        h.append("</body></html>\n");
        return h.toString();
    }

    private static void row(StringBuilder h, String mode, JSONObject s) {
        if (s == null) return;
        h.append("  <tr><td>").append(esc(mode)).append("</td>");
        for (String k : new String[] {"total", "rate", "wins", "losses", "updated"}) cell(h, s.optString(k));
        h.append("</tr>\n");
    }

    private static void cell(StringBuilder h, String text) {
        h.append("<td>").append(esc(text)).append("</td>");
    }

    /** Body text is JSON with tier, rank (division) and league_points; "null" strings when unranked or unknown. */
    private static String warzone(JSONObject p) {
        JSONObject r = p == null ? null : p.optJSONObject("rank");
        JSONObject o = new JSONObject();
        o.put("tier", r == null ? "null" : r.optString("tier", "null"));
        o.put("rank", r == null ? "null" : r.optString("division", "null"));
        o.put("league_points", r == null ? "null" : r.optString("points", "0"));
        return o.toString();
    }

    private static final Map<String, byte[]> PNGS = new HashMap<>();

    /** A 16×16 PNG of one colour derived from the name. */
    private static synchronized byte[] png(String name) throws IOException {
        byte[] b = PNGS.get(name);
        if (b != null) return b;
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        b = out.toByteArray();
        PNGS.put(name, b);
        return b;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
