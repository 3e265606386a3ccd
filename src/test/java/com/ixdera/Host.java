package com.ixdera;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.activity.APPEntryActivity;

/**
 * The host's part of running the app under Robolectric, for the start command and the tests:
 * it prepares what a device would give the app, starts the stand-in servers, launches every
 * activity the app starts from its recorded intent, and idles the main looper while the app's
 * threads work.
 */
public class Host {
	public static Activity current;
	/** Intents the app started for other apps (gallery, camera, crop, installer). */
	public static final List<Intent> external = new ArrayList<Intent>();
	private static Process standins;
	private static long lastIdle = System.currentTimeMillis();
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** The address the stand-ins listen on (the hosts file points the app's host names there). */
	public static final String BIND = System.getProperty("standin.bind", "127.0.0.1");
	/** The stand-in's settings file (read again at each login), a copy a test may rewrite with settings(). */
	public static final File SETTINGS = new File("target/standin-settings.properties");
	/** The stand-in's log lines ("[standin] msg#1 <- close u_id=..."). */
	public static final List<String> serverLog = java.util.Collections.synchronizedList(new ArrayList<String>());

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-ins and the app from its launcher. */
	public static Activity start() throws Exception {
		startStandins();
		return launchApp();
	}

	/** Starts the app from its launcher. */
	public static Activity launchApp() throws Exception {
		// A device always gives a native library folder; Fresco's SoLoader needs it.
		File lib = new File(app().getFilesDir(), "lib");
		lib.mkdirs();
		app().getApplicationInfo().nativeLibraryDir = lib.getPath();
		// and a media provider: a file address handed to the camera stays a file address
		Robolectric.buildContentProvider(Media.class).create("media");
		return launch(new Intent(app(), APPEntryActivity.class));
	}

	/** The device's media provider, as far as the app's camera requests need it: a scanned file keeps its file address. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
		screens.add(screen);
		current = screen.get();
		return current;
	}

	/** Presses back; a screen that finishes closes as on a device and the one under it shows again. */
	public static void back() throws Exception {
		current.onBackPressed();
		idle();
	}

	/** Lets the app work until the condition holds; false after timeoutMs. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// the main looper's clock follows real time, so delayed messages run when due
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle)));
			lastIdle = now;
			Intent next;
			while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
					launch(next);
					shadowOf(Looper.getMainLooper()).idle();
				} else {
					external.add(next);
				}
			}
			// a screen that finished closes and gives way to the one under it, as on a device
			while (current != null && current.isFinishing() && screens.size() > 1) {
				for (int i = screens.size() - 1; i >= 0; i--) {
					if (screens.get(i).get() == current) {
						screens.remove(i).pause().stop().destroy();
					}
				}
				current = screens.get(screens.size() - 1).get();
			}
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Lets the app work until the given activity is on screen. */
	public static boolean waitForActivity(final Class<? extends Activity> cls, long timeoutMs) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cls.isInstance(current);
			}
		}, timeoutMs);
	}

	/** Lets the app work until a toast with this text showed. */
	public static boolean waitForToast(final String text, long timeoutMs) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return toasts().contains(text);
			}
		}, timeoutMs);
	}

	/** Starts the app and logs in on its login screen; returns the main window. */
	public static Activity startAndLogin(String id, String pwd) throws Exception {
		start();
		if (!waitForActivity(com.ixdera.activity.LoginActivity.class, 10000)) {
			throw new AssertionError("no login screen: " + screen());
		}
		type(R.id.et_phoneNumber, id);
		type(R.id.et_password, pwd);
		click(R.id.btn_login);
		if (!waitForActivity(com.ixdera.activity.WinMainActivity.class, 15000)) {
			throw new AssertionError("not logged in: " + screen());
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T view(int id) {
		return (T) current.findViewById(id);
	}

	/** Taps a view of the current screen and lets the app answer. */
	public static void click(int id) throws Exception {
		click(view(id));
	}

	public static void click(View view) throws Exception {
		if (!view.performClick()) {
			throw new AssertionError("view does not react to a tap: " + view);
		}
		idle();
	}

	/** The view of the current activity's fragment of this class (a tab page). */
	public static View page(Class<?> cls) {
		for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) current).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f.getView();
			}
		}
		return null;
	}

	/** The first TextView under root showing exactly this text, or null. */
	public static TextView withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown row of a list that holds this text, or null. */
	public static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Types into an EditText of the current screen. */
	public static void type(int id, String text) throws Exception {
		((TextView) view(id)).setText(text);
		idle();
	}

	/** A dialog fragment of the current screen by its tag. */
	@SuppressWarnings("unchecked")
	public static <T extends android.support.v4.app.Fragment> T fragment(String tag) {
		return (T) ((android.support.v4.app.FragmentActivity) current).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Runs what the main looper holds and launches the activities started meanwhile. */
	public static void idle() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		}, 0);
	}

	/** Drags a finger over the view, from one height in it to another, as the window delivers it. */
	public static void drag(View view, int fromY, int toY) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View window = current.getWindow().getDecorView();
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 6 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
			int y = fromY + (toY - fromY) * Math.min(i, 5) / 5;
			window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100 * i, action, at[0] + 10, at[1] + y, 0));
		}
		idle();
	}

	/** The URI a drawee view was last given (its controller's request; Fresco cannot decode here). */
	public static String uriOf(View draweeView) {
		String controller = String.valueOf(((com.facebook.drawee.view.DraweeView<?>) draweeView).getController());
		int i = controller.indexOf("uri=");
		return i < 0 ? null : controller.substring(i + 4, controller.indexOf(',', i));
	}

	/** Texts of every toast shown so far. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(app()).getShownToasts()) {
			String text = ReflectionHelpers.getField(shadowOf(toast), "text");
			if (text != null) {
				texts.add(text);
			} else if (toast.getView() != null) {
				texts.addAll(visibleTexts(toast.getView()));
			}
		}
		return texts;
	}

	/** Texts of the shown TextViews under the view, in order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(visibleTexts(group.getChildAt(i)));
			}
		}
		return texts;
	}

	/** What the screen shows: the activity, its texts, a showing dialog's texts and the toasts. */
	public static String screen() {
		StringBuilder sb = new StringBuilder();
		sb.append("activity: ").append(current.getClass().getSimpleName()).append('\n');
		sb.append("texts: ").append(visibleTexts(current.getWindow().getDecorView())).append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("dialog: ").append(visibleTexts(dialog.getWindow().getDecorView())).append('\n');
		}
		sb.append("toasts: ").append(toasts()).append('\n');
		return sb.toString();
	}

	/** Saves a PNG of the current activity's window. */
	public static void screenshot(File file) throws IOException {
		View root = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Starts the chat and web stand-in once per JVM, unless one already listens. */
	public static synchronized void startStandins() throws Exception {
		if (standins != null || listening(6001)) {
			return;
		}
		File jar = new File("stubs/server/target/chat-server-standin.jar");
		if (!jar.exists()) {
			return;
		}
		java.nio.file.Files.copy(new File("stubs/server/settings.properties").toPath(), SETTINGS.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath(), "--bind=" + BIND, "--settings=" + SETTINGS.getPath());
		pb.redirectErrorStream(true);
		standins = pb.start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(standins.getInputStream(), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null && !line.contains("standin ready")) {
			System.out.println(line);
		}
		Thread drain = new Thread() {
			public void run() {
				try {
					String l;
					while ((l = reader.readLine()) != null) {
						serverLog.add(l);
						System.out.println(l);
					}
				} catch (IOException e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				standins.destroy();
				try {
					standins.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
	}

	/** How many stand-in log lines hold this text (requests it received, e.g. "<- close u_id=..."). */
	public static long served(String text) {
		synchronized (serverLog) {
			return serverLog.stream().filter(l -> l.contains(text)).count();
		}
	}

	/** Makes the stand-in (once started) announce this version and notification from the next login on. */
	public static void settings(String versionName, String notification) throws IOException {
		java.util.Properties p = new java.util.Properties();
		p.setProperty("versionName", versionName);
		p.setProperty("downloadSite", "http://chat-host.example/download/app-update.apk");
		p.setProperty("notification", notification);
		java.io.Writer out = new java.io.OutputStreamWriter(new FileOutputStream(SETTINGS), "UTF-8");
		p.store(out, null);
		out.close();
	}

	public static boolean listening(int port) {
		try {
			new Socket(BIND, port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
