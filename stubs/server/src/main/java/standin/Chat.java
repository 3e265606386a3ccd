// Stand-in for the app's chat server, written from the client's code for tests; not the real server.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.ChatServer.Conn;

/**
 * Request handling and the in-memory state: users, friends, invites, offline chat, avatars,
 * requirements, exchanges, comments and pictures. One lock (this object) guards everything;
 * sending only queues frames, so nothing blocks while it is held.
 */
final class Chat {
    static final int PAGE = 10;
    static final String OK = "100";
    static final String ERROR = "400";
    static final String USER_EXISTS = "108";

    static final class User {
        final String id;
        String pwd;
        String sex;
        String gameId;
        String server;
        String instruction;
        String openOrCloseInvite;
        Integer score;
        boolean thumbnail;
        byte[] avatar;
        List<String> friends = new ArrayList<>();
        List<String> invites = new ArrayList<>();
        /** Text messages (JSONObject) and pictures (ChatPic) in arrival order. */
        final List<Object> offline = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    static final class ChatPic {
        final String from;
        final String time;
        final byte[] bytes;

        ChatPic(String from, String time, byte[] bytes) {
            this.from = from;
            this.time = time;
            this.bytes = bytes;
        }
    }

    /** A published requirement or exchange. */
    static final class Item {
        final String member;
        final String category;
        final String owner;
        final JSONObject element;

        Item(String member, String category, String owner, JSONObject element) {
            this.member = member;
            this.category = category;
            this.owner = owner;
            this.element = element;
        }
    }

    private final Settings settings;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Conn> online = new HashMap<>();
    /** Requirements and exchanges, newest first. */
    private final List<Item> requirements = new ArrayList<>();
    private final List<Item> exchanges = new ArrayList<>();
    /** Comments per item member (requirements and exchanges share it), oldest first. */
    private final Map<String, JSONArray> comments = new HashMap<>();
    /** Requirement/exchange pictures by the names the publisher uploaded. */
    private final Map<String, byte[]> pictures = new HashMap<>();
    /** Open UDP hole requests: "<requester>|<hc>" → time asked. */
    private final Map<String, Long> holes = new HashMap<>();

    Chat(Settings settings) {
        this.settings = settings;
    }

    synchronized void closed(Conn c) {
        if (c.userId != null && online.get(c.userId) == c) online.remove(c.userId);
    }

    synchronized void handle(Conn c, JSONObject m, byte[] bin) {
        String type = m.optString("type");
        String uid = m.optString("u_id", null);
        System.err.println("[standin] " + c.name + " <- " + type + (uid == null ? "" : " u_id=" + uid)
                + (bin.length > 0 ? " +" + bin.length + " bytes" : ""));
        bindOnReconnect(c, type, uid);
        try {
            dispatch(c, m, type, uid, bin);
        } catch (Exception e) {
            System.err.println("[standin] " + type + " failed: " + e);
        }
    }

    /** A fresh message connection that carries a user's requests belongs to that user (client reconnect). */
    private void bindOnReconnect(Conn c, String type, String uid) {
        if (!c.messagePort || c.userId != null || uid == null || !users.containsKey(uid)) return;
        switch (type) {
            case "register":
            case "login":
            case "alterPwd": // also sent before login, for a password reset
            case "downloadRequirePic": // u_id is the publisher there
            case "close":
                return;
            default:
                bind(c, uid);
        }
    }

    private void bind(Conn c, String uid) {
        if (c.userId != null && online.get(c.userId) == c) online.remove(c.userId); // another user logs in here
        c.userId = uid;
        online.put(uid, c);
    }

    private void dispatch(Conn c, JSONObject m, String type, String uid, byte[] bin) {
        User u = uid == null ? null : users.get(uid);
        switch (type) {
            case "register": {
                String result;
                if (uid == null || uid.isEmpty()) {
                    result = ERROR;
                } else if (users.containsKey(uid)) {
                    result = USER_EXISTS;
                } else {
                    User n = new User(uid);
                    n.pwd = m.optString("u_pwd", "");
                    n.sex = m.optString("u_sex", null);
                    users.put(uid, n);
                    result = OK;
                }
                reply(c, m, new JSONObject().put("result", result));
                break;
            }
            case "login": {
                JSONObject r = new JSONObject();
                if (u != null && u.pwd.equals(m.optString("u_pwd"))) {
                    if (c.messagePort) bind(c, uid);
                    r.put("result", OK).put("login_info", loginInfo(u));
                } else {
                    r.put("result", ERROR);
                }
                reply(c, m, r);
                break;
            }
            case "getPrimaryInfo": {
                JSONObject r = new JSONObject().put("type", "getPrimaryInfo").put("hc", m.opt("hc"));
                JSONArray ids = new JSONArray();
                JSONArray asked = m.optJSONArray("user_ids");
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    String id = asked.optString(i);
                    ids.put(id);
                    r.put(id, userObject(id));
                }
                r.put("user_ids", ids);
                c.send(r);
                break;
            }
            case "search": {
                int offset = (int) Math.max(0, ChatServer.parseLong(m.opt("offset")));
                long score = ChatServer.parseLong(m.opt("score"));
                JSONObject r = new JSONObject();
                JSONArray ids = new JSONArray();
                int seen = 0;
                for (User x : users.values()) {
                    if (x.score == null || x.score != score) continue;
                    if (seen++ < offset) continue;
                    if (ids.length() == PAGE) break;
                    ids.put(x.id);
                    r.put(x.id, userObject(x.id));
                }
                r.put("user_ids", ids);
                reply(c, m, r);
                break;
            }
            case "setScore":
                if (u != null) u.score = (int) ChatServer.parseLong(m.opt("score"));
                break;
            case "setGameInfo":
                if (u != null) {
                    u.server = m.optString("server", u.server);
                    u.gameId = m.optString("gameId", u.gameId);
                }
                break;
            case "setFriends":
                if (u != null) u.friends = idList(m.opt("friends"));
                break;
            case "setInvite":
                if (u != null) u.invites = idList(m.opt("value"));
                break;
            case "sendInvite": {
                User to = users.get(m.optString("to"));
                if (u == null || to == null || "false".equals(to.openOrCloseInvite)) break;
                if (!to.invites.contains(uid)) to.invites.add(uid);
                push(to.id, new JSONObject().put("type", "sendInvite").put("u_id", uid));
                break;
            }
            case "sendAddFriend": {
                User inviter = users.get(m.optString("to"));
                if (u == null || inviter == null) break;
                if (m.has("friends")) u.friends = idList(m.opt("friends"));
                if (!u.friends.contains(inviter.id)) u.friends.add(inviter.id);
                u.invites.remove(inviter.id);
                if (!inviter.friends.contains(uid)) inviter.friends.add(uid);
                inviter.invites.remove(uid);
                push(inviter.id, new JSONObject().put("type", "sendAddFriend").put("u_id", uid));
                break;
            }
            case "setUserData":
                if (u != null && m.has("thumbnail")) u.thumbnail = "true".equals(m.optString("thumbnail"));
                break;
            case "alterPwd":
                if (u != null && m.has("u_pwd")) u.pwd = m.optString("u_pwd");
                break;
            case "openOrCloseInvite":
                if (u != null) u.openOrCloseInvite = m.optString("openOrCloseInvite", "true");
                break;
            case "instruction":
                if (u != null) u.instruction = m.optString("instruction", "");
                break;
            case "close":
                if (uid != null && online.get(uid) == c) online.remove(uid);
                if (c.userId != null && c.userId.equals(uid)) c.userId = null;
                break;
            case "sendMessage": {
                User to = users.get(m.optString("to"));
                if (to == null) break;
                if (!push(to.id, m)) to.offline.add(m);
                break;
            }
            case "sendChatPic": {
                User to = users.get(m.optString("to"));
                if (to == null) break;
                JSONObject head = new JSONObject().put("type", "sendChatPic").put("u_id", uid)
                        .put("to", to.id).put("s", String.valueOf(bin.length)).put("time", m.optString("time"));
                if (!push(to.id, head, bin)) to.offline.add(new ChatPic(uid, m.optString("time"), bin));
                break;
            }
            case "getOfflineMsg":
                offlineMessages(c, m, u);
                break;
            case "fileTransfer":
                if ("upload".equals(m.optString("fileTransferType"))) {
                    if (u != null) u.avatar = bin;
                } else {
                    thumbnails(c, m);
                }
                break;
            case "downloadRequirePic": {
                JSONArray names = new JSONArray();
                JSONArray sizes = new JSONArray();
                List<byte[]> bytes = new ArrayList<>();
                JSONArray asked = m.optJSONArray("fileName");
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    byte[] p = pictures.get(asked.optString(i));
                    if (p == null) continue; // not stored: left out of the reply
                    names.put(asked.optString(i));
                    sizes.put(p.length);
                    bytes.add(p);
                }
                JSONObject r = new JSONObject().put("type", "response").put("hc", m.opt("hc"))
                        .put("fileName", names).put("fileSizes", sizes);
                c.send(r, bytes.toArray(new byte[0][]));
                break;
            }
            case "releaseRequire":
                release(requirements, m, uid, bin);
                break;
            case "releaseExchange":
                release(exchanges, m, uid, bin);
                break;
            case "getRequirement":
                reply(c, m, new JSONObject().put("value", page(requirements, m).toString()));
                break;
            case "getExchange":
                reply(c, m, new JSONObject().put("value", page(exchanges, m).toString()));
                break;
            case "getMyRequirement":
                reply(c, m, new JSONObject().put("result", mine(requirements, uid)));
                break;
            case "getMyEx":
                reply(c, m, new JSONObject().put("result", mine(exchanges, uid)));
                break;
            case "getComment":
            case "getExComment": {
                JSONArray list = comments.get(m.optString("member"));
                reply(c, m, new JSONObject().put("result", list == null ? new JSONArray() : list));
                break;
            }
            case "submitComment":
            case "submitExComment":
                comment(m);
                break;
            case "deleteRequirement":
                delete(requirements, m, uid);
                break;
            case "deleteEx":
                delete(exchanges, m, uid);
                break;
            default:
                System.err.println("[standin] unknown type ignored: " + type);
        }
    }

    /** A "response" reply carrying the request's hc unchanged (only when the request has one). */
    private static void reply(Conn c, JSONObject req, JSONObject r) {
        if (!req.has("hc")) return;
        r.put("type", "response").put("hc", req.get("hc"));
        c.send(r);
    }

    /** Sends to the user's message connection if there is one. */
    private boolean push(String userId, JSONObject json, byte[]... bins) {
        Conn c = online.get(userId);
        if (c == null) return false;
        c.send(json, bins);
        return true;
    }

    private JSONObject loginInfo(User u) {
        Settings s = settings.load();
        JSONObject o = new JSONObject();
        o.put("u_id", u.id);
        o.put("u_pwd", u.pwd);
        o.put("u_sex", sexOf(u));
        o.put("friends", new JSONArray(u.friends).toString());
        o.put("invites", new JSONArray(u.invites).toString());
        o.put("thumbnail", String.valueOf(u.thumbnail));
        o.put("version", new JSONObject().put("versionName", s.versionName).put("downloadSite", s.downloadSite).toString());
        o.put("notification", s.notification);
        if (u.gameId != null) {
            o.put("gameId", u.gameId);
            o.put("server", u.server == null ? "" : u.server);
            o.put("instruction", u.instruction == null ? "" : u.instruction);
        } else if (u.instruction != null) {
            o.put("instruction", u.instruction);
        }
        if (u.openOrCloseInvite != null) o.put("openOrCloseInvite", u.openOrCloseInvite);
        return o;
    }

    /** User object of getPrimaryInfo and search; an unknown id still gets one. */
    private JSONObject userObject(String id) {
        User u = users.get(id);
        JSONObject o = new JSONObject().put("u_id", id);
        o.put("u_sex", u == null ? "男" : sexOf(u));
        o.put("thumbnail", String.valueOf(u != null && u.thumbnail));
        o.put("instruction", u == null || u.instruction == null ? "" : u.instruction);
        if (u != null && u.gameId != null) {
            o.put("gameId", u.gameId);
            o.put("server", u.server == null ? "" : u.server);
        }
        return o;
    }

    private static String sexOf(User u) {
        return u.sex == null || u.sex.isEmpty() ? "男" : u.sex;
    }

    /** A list of ids given as a JSON array or as a string holding one. */
    private static List<String> idList(Object v) {
        JSONArray a;
        if (v instanceof JSONArray) {
            a = (JSONArray) v;
        } else if (v == null || v.toString().trim().isEmpty()) {
            a = new JSONArray();
        } else {
            a = new JSONArray(v.toString());
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String id = a.optString(i);
            if (!ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    /** Reply to getOfflineMsg: texts in "offline", pictures named sender_index_time at their final index. */
    private void offlineMessages(Conn c, JSONObject m, User u) {
        JSONArray texts = new JSONArray();
        JSONArray names = new JSONArray();
        JSONArray sizes = new JSONArray();
        List<byte[]> bytes = new ArrayList<>();
        if (u != null) {
            for (int i = 0; i < u.offline.size(); i++) {
                Object o = u.offline.get(i);
                if (o instanceof ChatPic) {
                    ChatPic p = (ChatPic) o;
                    names.put(p.from + "_" + i + "_" + p.time);
                    sizes.put(p.bytes.length);
                    bytes.add(p.bytes);
                } else {
                    texts.put(o);
                }
            }
            u.offline.clear();
        }
        JSONObject r = new JSONObject().put("type", "getOfflineMsg").put("hc", m.opt("hc")).put("offline", texts);
        if (bytes.isEmpty()) {
            r.put("hasPic", "false");
        } else {
            r.put("hasPic", "true").put("fileName", names).put("fileSizes", sizes);
        }
        c.send(r, bytes.toArray(new byte[0][]));
    }

    /** Reply to a thumbnail download: sizes per id (0 for an id without avatar), bytes in the same order. */
    private void thumbnails(Conn c, JSONObject m) {
        JSONArray ids = new JSONArray();
        JSONArray sizes = new JSONArray();
        List<byte[]> bytes = new ArrayList<>();
        JSONArray asked = m.optJSONArray("user_ids");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            User x = users.get(asked.optString(i));
            byte[] avatar = x == null || x.avatar == null ? new byte[0] : x.avatar;
            ids.put(asked.optString(i));
            sizes.put(avatar.length);
            bytes.add(avatar);
        }
        JSONObject r = new JSONObject().put("type", "fileTransfer").put("hc", m.opt("hc"))
                .put("user_ids", ids).put("s", sizes);
        c.send(r, bytes.toArray(new byte[0][]));
    }

    private void release(List<Item> board, JSONObject m, String uid, byte[] bin) {
        Object v = m.opt("value");
        JSONObject value = v instanceof JSONObject ? (JSONObject) v : ChatServer.firstObject(String.valueOf(v));
        JSONObject element = new JSONObject(value.toMap());
        String owner = value.optString("u_id", uid);
        String member = m.optString("member", owner + "_" + value.optString("time"));
        String category = m.optString("key", value.optString("type"));
        JSONArray names = m.optJSONArray("fileName");
        JSONArray sizes = m.optJSONArray("fileSizes");
        element.put("fileName", names == null ? new JSONArray() : names);
        element.put("fileSizes", sizes == null ? new JSONArray() : sizes);
        element.put("commentCount", 0);
        int pos = 0;
        for (int i = 0; names != null && sizes != null && i < names.length() && i < sizes.length(); i++) {
            int size = (int) ChatServer.parseLong(sizes.opt(i));
            if (size < 0 || pos + size > bin.length) break;
            byte[] p = new byte[size];
            System.arraycopy(bin, pos, p, 0, size);
            pos += size;
            pictures.put(names.optString(i), p);
        }
        board.removeIf(it -> it.member.equals(member));
        board.add(0, new Item(member, category, owner, element));
    }

    private static JSONArray page(List<Item> board, JSONObject m) {
        String what = m.optString("what");
        int offset = (int) Math.max(0, ChatServer.parseLong(m.opt("offset")));
        JSONArray out = new JSONArray();
        int seen = 0;
        for (Item it : board) {
            if (!it.category.equals(what)) continue;
            if (seen++ < offset) continue;
            if (out.length() == PAGE) break;
            out.put(it.element);
        }
        return out;
    }

    /** The user's items as the text of a JSON object member → element, newest first (key order kept). */
    private static String mine(List<Item> board, String uid) {
        StringBuilder sb = new StringBuilder("{");
        for (Item it : board) {
            if (!it.owner.equals(uid)) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append(JSONObject.quote(it.member)).append(':').append(it.element.toString());
        }
        return sb.append('}').toString();
    }

    private void comment(JSONObject m) {
        String member = m.optString("key");
        Object v = m.opt("value");
        JSONObject value = v instanceof JSONObject ? (JSONObject) v : ChatServer.firstObject(String.valueOf(v));
        comments.computeIfAbsent(member, k -> new JSONArray()).put(value);
        for (List<Item> board : List.of(requirements, exchanges)) {
            for (Item it : board) {
                if (it.member.equals(member)) it.element.put("commentCount", it.element.optInt("commentCount") + 1);
            }
        }
    }

    private void delete(List<Item> board, JSONObject m, String uid) {
        String member = m.optString("key");
        String what = m.optString("what");
        for (Iterator<Item> i = board.iterator(); i.hasNext(); ) {
            Item it = i.next();
            if (!it.member.equals(member) || !it.category.equals(what)) continue;
            if (uid != null && !uid.equals(it.owner)) continue;
            i.remove();
            comments.remove(member);
            JSONArray names = it.element.optJSONArray("fileName");
            for (int k = 0; names != null && k < names.length(); k++) pictures.remove(names.optString(k));
        }
    }

    /** UDP hole relay: holeGet from A, udpHasHole from B. */
    synchronized void handleUdp(JSONObject m, String host, int port) {
        String type = m.optString("type");
        String uid = m.optString("u_id");
        System.err.println("[standin] udp <- " + type + " u_id=" + uid + " from " + host + ":" + port);
        long now = System.currentTimeMillis();
        holes.values().removeIf(t -> now - t > 10_000);
        Object hc = m.opt("hc");
        if ("holeGet".equals(type)) {
            String peer = m.optString("hole_id");
            Conn requester = online.get(uid);
            if (requester == null || hc == null) return; // no TCP session to answer on
            if (!online.containsKey(peer) || peer.equals(uid)) {
                requester.send(new JSONObject().put("type", "udpResponse").put("hc", hc).put("result", "noAddress"));
                return;
            }
            holes.put(uid + "|" + hc, now);
            push(peer, new JSONObject().put("type", "holeGet").put("u_id", uid).put("hostname", host)
                    .put("port", port).put("hc", hc));
        } else if ("udpHasHole".equals(type)) {
            String requester = m.optString("hole_id");
            if (holes.remove(requester + "|" + hc) == null) return;
            push(requester, new JSONObject().put("type", "udpResponse").put("hc", hc).put("result", "hasHole")
                    .put("hostname", host).put("port", port));
        }
    }
}
