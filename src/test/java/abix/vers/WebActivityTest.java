/*
 * Robolectric tests of webActivity as a whole. Each launch builds the activity from the app's
 * launcher intent, optionally with extra values. The test then calls the bridges through
 * Config.ws, Config.st and Config.au as the page script would. It checks what reaches the WebView,
 * the shadows of system services and files under Config.appDataPath. Config's fields are static,
 * so each test reads them right after its own launch.
 */
package abix.vers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	static ActivityController<webActivity> launch(Intent extra) {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("abix.vers");
		if (extra != null) intent.putExtras(extra);
		// setup() drives the activity through create, start and resume, so the returned activity
		// is already running in the foreground.
		return Robolectric.buildActivity(webActivity.class, intent).setup();
	}

	static webActivity start() {
		return launch(null).get();
	}

	static String lastUrl() {
		return shadowOf(Config.wv).getLastLoadedUrl();
	}

	@Test
	public void launcherStartsThePageWithItsBridges() {
		webActivity a = start();
		WebView wv = a.findViewById(R.id.webView1);
		assertTrue(wv.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/2js.htm", shadowOf(wv).getLastLoadedUrl());
		assertTrue(shadowOf(wv).getJavascriptInterface("AndStorage") instanceof StorageInterface);
		assertTrue(shadowOf(wv).getJavascriptInterface("AndAud") instanceof AudioInterface);
		assertTrue(shadowOf(wv).getJavascriptInterface("WS") instanceof WSInterface);
		assertEquals("HelloWebViewClient", shadowOf(wv).getWebViewClient().getClass().getSimpleName());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		// Start-up must store the version and a screen item equal to Config.w, an x, then
		// Config.h.
		assertEquals("1.0", Config.getItem("ver"));
		assertEquals(Config.w + "x" + Config.h, Config.getItem("screen"));
		assertTrue(ShadowLog.getLogsForTag("VERS").stream().anyMatch(l -> l.msg.startsWith("CRC = ")));
		System.out.println("loaded: " + shadowOf(wv).getLastLoadedUrl());
		System.out.println("bridges: AndStorage AndAud WS; client: " + shadowOf(wv).getWebViewClient().getClass().getSimpleName());
		System.out.println("ver: " + Config.getItem("ver") + ", screen: " + Config.getItem("screen"));

		// Launching with the kill extra must stop before the bridges and the page are set up, so
		// there is neither a WS interface nor a loaded URL.
		Intent kill = new Intent().putExtra("kill", 1);
		WebView killed = launch(kill).get().findViewById(R.id.webView1);
		assertNull(shadowOf(killed).getJavascriptInterface("WS"));
		assertNull(shadowOf(killed).getLastLoadedUrl());
	}

	@Test
	public void storedValuesSurviveARestart() {
		ActivityController<webActivity> c = launch(null);
		Config.ws.setValue("host", "дом");
		Config.st.setItem("key", "1");
		Config.st.setItem("gone", "x");
		Config.ws.delValue("gone");
		c.pause().stop().destroy();
		// Clearing Config.st and starting again means the values read below must come back from
		// what was saved, not from the old object in memory.
		Config.st = null;
		start();
		assertEquals("дом", Config.ws.getValue("host"));
		assertEquals("1", Config.st.getItem("key"));
		assertEquals("", Config.st.getItem("gone"));
		// A default is returned for a missing key. A delItem through st shows up through ws, so
		// both bridges use one store.
		assertEquals("def", Config.ws.getValue("gone", "def"));
		Config.st.delItem("key");
		assertEquals("", Config.ws.getValue("key"));
	}

	@Test
	public void alarmGoesOnWhilePausedUntilTheNotificationIsTapped() throws Exception {
		// Robolectric's player needs media info for a data source before it can prepare it. 200 ms
		// makes each play of the alarm end quickly.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://abix.vers/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		ActivityController<webActivity> c = launch(null);
		// Pausing first makes showAlarm post a notification instead of showing the zone at once.
		c.pause();
		Config.ws.showAlarm("Fire", 3, 2);
		Thread alarm = c.get().thread;
		NotificationManager nm = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(webActivity.NOTIFICATION_ID);
		assertEquals("ВЭРС", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fire", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(webActivity.class.getName(), tap.getComponent().getClassName());
		Vibrator v = (Vibrator) c.get().getSystemService(Context.VIBRATOR_SERVICE);
		// After more than five seconds the alarm must have vibrated with this pattern and still be
		// running, so it repeats until the tap.
		Thread.sleep(5500);
		assertArrayEquals(new long[] {1000, 500, 200, 1000}, shadowOf(v).getPattern());
		assertTrue(alarm.isAlive());
		// Delivering the tapped intent must show zone 2 from source 3, taken from showAlarm's
		// third and second arguments, and let the alarm thread end.
		c.newIntent(tap);
		assertEquals("javascript:java2js('{\"act\":\"showZone\", \"data\":\"2\", \"from\":\"3\"}');", lastUrl());
		alarm.join(6000);
		assertFalse(alarm.isAlive());
	}

	@Test
	public void alarmOnScreenShowsTheZoneAndStopsAfterOneRound() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://abix.vers/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		ActivityController<webActivity> c = launch(null);
		webActivity a = c.get();
		Config.ws.showAlarm("Door", 1, 4);
		// While the activity is resumed, showAlarm sends showZone to the page at once.
		assertEquals("javascript:java2js('{\"act\":\"showZone\", \"data\":\"4\", \"from\":\"1\"}');", lastUrl());
		// Joining for up to seven seconds checks that the alarm ends by itself after one round.
		a.thread.join(7000);
		assertFalse(a.thread.isAlive());
		// a later alarm while paused sounds again
		c.pause();
		Config.ws.showAlarm("Door", 1, 4);
		Thread again = a.thread;
		assertTrue(again.isAlive());
		// Both calls are made so the looping thread does not run into later tests.
		Config.ws.dropAlarm();
		again.interrupt();
		again.join(1000);
	}

	@Test
	public void deviceLogIsAppendedReadAndTrimmedByDate() {
		start();
		// Each call adds one line to devlog_7.txt in the data folder. The date is the last
		// tab-separated field.
		Config.ws.saveDevLog(7, "event\t1 2 \t2026-01-01 10:00:00");
		Config.ws.saveDevLog(7, "event\t3 4 \t2026-03-01 10:00:00");
		Config.ws.saveDevLog(7, "no date");
		assertTrue(new File(Config.appDataPath + "devlog_7.txt").exists());
		assertEquals(3, Config.ws.readDevLog(7).split("\n").length);
		// Trimming keeps only the line dated after the cut-off. The earlier line and the one with
		// no date are both removed.
		Config.ws.trimDevLog(7, "2026-02-01");
		assertEquals("event\t3 4 \t2026-03-01 10:00:00\n", Config.ws.readDevLog(7));
		// A device with no log file reads as an empty string.
		assertEquals("", Config.ws.readDevLog(8));
	}

	@Test
	public void folderListStaysInsideTheDataFolderAndFilesOpenWithActionView() throws Exception {
		webActivity a = start();
		new File(Config.appDataPath + "a.txt").createNewFile();
		// Each entry is a full path followed by a space.
		assertTrue(Config.ws.getFolderList("").contains(Config.appDataPath + "a.txt "));
		// A path leading out of the data folder and a folder that does not exist both give an
		// empty list.
		assertEquals("", Config.ws.getFolderList("../"));
		assertEquals("", Config.ws.getFolderList("missing/"));
		Config.ws.showFile(Config.appDataPath + "a.txt", "text/plain");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + Config.appDataPath + "a.txt", view.getDataString());
		assertEquals("text/plain", view.getType());
		Config.ws.viewImg(Config.appDataPath + "a.jpg");
		assertEquals("image/*", shadowOf(a).getNextStartedActivity().getType());
	}

	@Test
	public void pickedPictureBecomesTheAvatar() throws Exception {
		webActivity a = start();
		Config.ws.selectAva("ava");
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		String before = lastUrl();
		// A cancelled pick must change nothing: no new URL on the page and no avatar file written.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals(before, lastUrl());
		assertFalse(new File(Config.appDataPath + "avaBig.jpg").exists());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The picked picture is a 600x400 PNG registered on the content resolver under the
		// returned URI.
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// Success writes a large and a small avatar, then sends set_ava with the small path first
		// and a space between the two paths.
		assertTrue(new File(Config.appDataPath + "avaBig.jpg").exists());
		assertTrue(new File(Config.appDataPath + "avaSmall.jpg").exists());
		assertTrue(lastUrl().contains("\"act\":\"set_ava\", \"data\":\"" + Config.appDataPath + "avaSmall.jpg "
				+ Config.appDataPath + "avaBig.jpg\""));
	}

	@Test
	public void cropKeepsTheScreenShapeAroundTheCentre() throws Exception {
		for (int[] size : new int[][] {{600, 400}, {100, 900}}) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB), "png", png);
			android.graphics.Bitmap b = BrowsePicture.cropStream(new ByteArrayInputStream(png.toByteArray()), 320, 480);
			// Width:height must equal 320:480 to within 480 units of the cross product, which
			// allows for cropStream's integer division. 600x400 becomes 266x400 and 100x900
			// becomes 100x150.
			assertEquals(b.getWidth() * 480, b.getHeight() * 320, 480);
			assertTrue(b.getWidth() == size[0] || b.getHeight() == size[1]);
		}
	}

	@Test
	public void screenAndAppValues() {
		start();
		assertTrue(Config.ws.clientWidth() > 0 && Config.ws.clientWidth() <= Config.ws.clientHeight());
		assertEquals("1.0", Config.ws.getVersion());
		assertEquals("", Config.ws.getStartPage());
	}

	@Test
	public void backAndExit() {
		webActivity a = start();
		a.onBackPressed();
		// Back goes first to the page's backPressed script. The activity moves to the background
		// only when the page calls processBackPressed, and only remove finishes it.
		assertEquals("javascript:backPressed()", lastUrl());
		Config.ws.processBackPressed();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		assertFalse(a.isFinishing());
		Config.ws.remove();
		assertTrue(a.isFinishing());
	}

	@Test
	public void phoneActions() throws Exception {
		webActivity a = start();
		Config.ws.tost("hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		Config.ws.vibrate(300);
		assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Config.ws.openURL("http://localhost/x");
		assertEquals("http://localhost/x", shadowOf(a).getNextStartedActivity().getDataString());
		Config.ws.share("text");
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
		Config.ws.log("from page");
		assertTrue(ShadowLog.getLogsForTag("VERS").stream().anyMatch(l -> l.msg.equals("JS: from page")));
		// setFullscreen must be public for the page to reach it. true sets FLAG_FULLSCREEN on the
		// window and false clears it.
		assertTrue(Modifier.isPublic(WSInterface.class.getDeclaredMethod("setFullscreen", boolean.class).getModifiers()));
		Config.ws.setFullscreen(true);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Config.ws.setFullscreen(false);
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void pageSoundPausesOnBackAndUnmutesOnResume() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp3"), new ShadowMediaPlayer.MediaInfo(9000, 0));
		ActivityController<webActivity> c = launch(null);
		Config.au.play("/sdcard/a.mp3");
		assertTrue(Config.au.mp.isPlaying());
		Config.au.setMute(true);
		assertEquals(0f, shadowOf(Config.au.mp).getLeftVolume(), 0);
		Config.ws.processBackPressed();
		// processBackPressed also pauses the page sound. A pause then resume brings the volume
		// back to 1 even after a mute.
		assertFalse(Config.au.mp.isPlaying());
		c.pause().resume();
		assertEquals(1f, shadowOf(Config.au.mp).getLeftVolume(), 0);
	}

	@Test
	public void pauseAndResumeKeepPaused() {
		ActivityController<webActivity> c = launch(null);
		c.pause();
		// Pause and resume set both Config.paused and the stored paused item, to 1 and to 0.
		assertEquals("1", Config.getItem("paused"));
		assertEquals(1, Config.paused);
		c.resume();
		assertEquals("0", Config.getItem("paused"));
		assertEquals(0, Config.paused);
	}

	@Test
	public void tilesAreFetchedOverHttpAndFailedLoadsSayServiceUnavailable() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tiles", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("tile".getBytes());
			ex.close();
		});
		server.start();
		try {
			start();
			WebViewClient client = shadowOf(Config.wv).getWebViewClient();
			// The https URL is answered by a plain HTTP server, so the client must fetch tile
			// requests over http and return the body it gets.
			WebResourceResponse r = client.shouldInterceptRequest(Config.wv,
					"https://127.0.0.1:" + server.getAddress().getPort() + "/tiles?x=1&y=2");
			assertEquals("tile", new String(r.getData().readAllBytes()));
			client.onReceivedError(Config.wv, -2, "down", "file:///android_asset/2js.htm");
			assertTrue(shadowOf(Config.wv).getLastLoadData().data.contains("Service unavailable"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pageCallsOnlyBridgeMethodsAndReachesTheJobs() throws Exception {
		webActivity a = start();
		String page;
		try (InputStream in = a.getAssets().open("2js.htm")) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// Finds every WS.name( call in the page and counts its arguments by walking to the
		// matching close bracket and counting top-level commas.
		Matcher m = Pattern.compile("WS\\.(\\w+)\\(").matcher(page);
		StringBuilder called = new StringBuilder();
		while (m.find()) {
			int depth = 1, args = 0, i = m.end();
			for (; depth > 0; i++) {
				char ch = page.charAt(i);
				if (ch == '(') depth++;
				else if (ch == ')') depth--;
				else if (ch == ',' && depth == 1) args++;
			}
			// More than one character between the brackets means at least one argument, so the
			// count is commas plus one; for WS.f() it stays zero.
			if (i - m.end() > 1) args++;
			boolean found = false;
			// The WebView exposes to script only public methods marked @JavascriptInterface. Each
			// call must match such a method with the same parameter count.
			for (Method method : WSInterface.class.getMethods())
				found |= method.getName().equals(m.group(1)) && method.getParameterCount() == args
						&& Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(JavascriptInterface.class);
			assertTrue(m.group(1) + "/" + args, found);
			called.append(m.group(1)).append(' ');
		}
		for (String job : "setValue getValue runDev sendCmd getStat saveDevLog showAlarm dropAlarm readDevLog trimDevLog getFolderList showFile selectAva exit processBackPressed".split(" "))
			assertTrue(job, called.toString().contains(job + " "));
		assertTrue(page.contains("function java2js(") && page.contains("function backPressed("));
	}
}
