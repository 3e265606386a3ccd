package com.ixdera;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A second user for the tests, speaking the chat server's protocol on its own connection (the
 * 10-byte "[N]" header, the JSON body, raw bytes after the frames that carry them).
 */
public class Peer {
	private static final AtomicInteger next = new AtomicInteger(1000);
	public final String id;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final List<JSONObject> frames = new ArrayList<JSONObject>();
	/** The login_info of the login reply. */
	public JSONObject info;

	public Peer(String id) throws Exception {
		Host.startStandins();
		this.id = id;
		socket = new Socket(Host.BIND, 6001);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						JSONObject frame = read();
						synchronized (frames) {
							frames.add(frame);
							frames.notifyAll();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Registers (if new) and logs in; returns the login reply. */
	public static Peer login(String id, String pwd, String sex) throws Exception {
		Peer peer = new Peer(id);
		peer.call(new JSONObject().put("type", "register").put("u_id", id).put("u_pwd", pwd).put("u_sex", sex));
		JSONObject reply = peer.call(new JSONObject().put("type", "login").put("u_id", id).put("u_pwd", pwd));
		if (!reply.getString("result").equals("100")) {
			throw new AssertionError("login failed: " + reply);
		}
		peer.info = reply.getJSONObject("login_info");
		return peer;
	}

	/** Binds a game profile the stats stand-in knows, with the score the app would send. */
	public Peer bind(String server, String gameId, int score) throws Exception {
		send(new JSONObject().put("type", "setGameInfo").put("u_id", id).put("server", server).put("gameId", gameId));
		send(new JSONObject().put("type", "setScore").put("u_id", id).put("score", score));
		return this;
	}

	/**
	 * Publishes a requirement or exchange (releaseRequire / releaseExchange) as the app does: the
	 * element in "value", the key &lt;id&gt;_&lt;time&gt;, pictures named &lt;key&gt;_1.. after the frame.
	 */
	public JSONObject release(String type, JSONObject value, byte[]... pictures) throws Exception {
		String member = id + "_" + value.getString("time");
		JSONArray names = new JSONArray();
		JSONArray sizes = new JSONArray();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < pictures.length; i++) {
			names.put(member + "_" + (i + 1));
			sizes.put(pictures[i].length);
			bytes.write(pictures[i]);
		}
		value.put("u_id", id);
		send(new JSONObject().put("type", type).put("u_id", id).put("key", value.getString("type")).put("member", member)
				.put("value", value).put("s", bytes.size()).put("fileName", names).put("fileSizes", sizes), bytes.toByteArray());
		return value.put("fileName", names).put("fileSizes", sizes);
	}

	public void send(JSONObject request) throws IOException {
		send(request, new byte[0]);
	}

	public synchronized void send(JSONObject request, byte[] bytes) throws IOException {
		byte[] body = request.toString().getBytes("UTF-8");
		byte[] header = String.format("%-10s", "[" + body.length + "]").getBytes("UTF-8");
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(header);
		frame.write(body);
		frame.write(bytes);
		out.write(frame.toByteArray());
		out.flush();
	}

	/** Sends a request with a new hc and waits for the frame answering it. */
	public JSONObject call(JSONObject request) throws Exception {
		final int hc = next.incrementAndGet();
		send(request.put("hc", hc));
		return await(new Match() {
			public boolean matches(JSONObject frame) {
				return frame.optInt("hc", 0) == hc;
			}
		});
	}

	/** Waits for a frame of this type (a push). */
	public JSONObject await(final String type) throws Exception {
		return await(new Match() {
			public boolean matches(JSONObject frame) {
				return frame.optString("type").equals(type);
			}
		});
	}

	public JSONObject await(Match match) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		synchronized (frames) {
			while (true) {
				for (JSONObject frame : frames) {
					if (match.matches(frame)) {
						frames.remove(frame);
						return frame;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError(id + " got no such frame; frames: " + frames);
				}
				frames.wait(left);
			}
		}
	}

	public interface Match {
		boolean matches(JSONObject frame);
	}

	public void close() throws IOException {
		socket.close();
	}

	/** Reads one frame; bytes that follow it are kept under "bytes" as a string of ISO-8859-1. */
	private JSONObject read() throws IOException, JSONException {
		byte[] header = new byte[10];
		in.readFully(header);
		String h = new String(header, "UTF-8");
		byte[] body = new byte[Integer.parseInt(h.substring(h.indexOf('[') + 1, h.indexOf(']')))];
		in.readFully(body);
		JSONObject frame = new JSONObject(new String(body, "UTF-8"));
		long size = 0;
		String type = frame.optString("type");
		if (type.equals("sendChatPic")) {
			size = frame.getLong("s");
		} else if (type.equals("fileTransfer")) {
			size = sum(frame.getJSONArray("s"));
		} else if ((type.equals("getOfflineMsg") && frame.optString("hasPic").equals("true")) || frame.has("fileSizes")) {
			size = sum(frame.getJSONArray("fileSizes"));
		}
		if (size > 0) {
			byte[] bytes = new byte[(int) size];
			in.readFully(bytes);
			frame.put("bytes", new String(bytes, "ISO-8859-1"));
		}
		return frame;
	}

	private static long sum(JSONArray sizes) throws JSONException {
		long sum = 0;
		for (int i = 0; i < sizes.length(); i++) {
			sum += sizes.getLong(i);
		}
		return sum;
	}
}
