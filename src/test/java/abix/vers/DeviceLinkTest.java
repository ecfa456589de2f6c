/*
 * Robolectric tests of the device link. Each test starts webActivity, puts in a WebView that
 * records every loaded URL, and runs a DeviceStub on a free local port. It then drives Config.ws
 * and checks the java2js messages, the status strings and what the stub received. await idles the
 * main looper between polls so work posted to the main thread can run. tearDown takes every online
 * device offline.
 */
package abix.vers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

	/** The page: records what the app sends to java2js. */
	static class Page extends WebView {
		final List<String> urls = new CopyOnWriteArrayList<>();

		Page(Context c) {
			super(c);
		}

		@Override
		public void loadUrl(String url) {
			urls.add(url);
		}

		long count(String act, String data, int from) {
			// Matches the exact JSON text the app builds, including the space after each comma, so
			// any change to that format makes every count zero.
			return urls.stream().filter(u -> u.contains("{\"act\":\"" + act + "\", \"data\":\"" + data + "\", \"from\":\"" + from + "\"}")).count();
		}
	}

	webActivity a;
	Page page;
	DeviceStub dev;

	@Before
	public void setUp() throws Exception {
		a = WebActivityTest.start();
		page = new Page(a);
		Config.wv = page;
		dev = new DeviceStub(0, "admin");
		dev.start();
	}

	@After
	public void tearDown() throws Exception {
		dev.close();
		for (devData d : a.devices) {
			if (d != null && d.online) {
				netSocket task = d.pack;
				a.devOffline(d.id);
				// Waiting until d.pack reports FINISHED keeps its background work from running
				// into the next test.
				await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
			}
		}
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds. Each round first runs the pending
		// main-looper tasks, and the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	void connect(int id, DeviceStub device) throws InterruptedException {
		Config.ws.runDev(id, "127.0.0.1", device.port(), "admin");
		await(() -> page.count("connected", "", id) > 0);
	}

	@Test
	public void runDevLogsInAndConnectsAgainWhenOnline() throws Exception {
		connect(1, dev);
		assertEquals(1, page.count("online", "", 1));
		// Connecting an id that is already online must send exactly one offline and then one
		// online for the new link.
		page.urls.clear();
		connect(1, dev);
		assertEquals(1, page.count("offline", "", 1));
		assertEquals(1, page.count("online", "", 1));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, page.count("offline", "", 1));
		assertTrue(a.devices[1].online);

		DeviceStub second = new DeviceStub(0, "admin");
		second.start();
		connect(2, second);
		Config.ws.sendCmd(2, (byte) 1, (byte) 9);
		await(() -> Config.ws.getStat(2).startsWith("0 9 "));
		assertTrue(Config.ws.getStat(1).startsWith("0 0 "));
		second.close();
	}

	@Test
	public void wrongPasswordGoesOfflineAndNothingListeningIsUnreachable() throws Exception {
		Config.ws.runDev(1, "127.0.0.1", dev.port(), "nimda");
		await(() -> page.count("offline", "", 1) > 0);
		int closed;
		// Opening and closing a server socket gives a port where nothing is listening, so this
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Config.ws.runDev(2, "127.0.0.1", closed, "admin");
		await(() -> page.count("unreachable", "", 2) > 0);
		assertEquals(0, page.count("online", "", 2));
		connect(2, dev);
	}

	@Test
	public void commandsReachTheDeviceEncrypted() throws Exception {
		connect(1, dev);
		Config.ws.sendCmd(1, (byte) 2, (byte) 7);
		await(() -> dev.last != null && dev.last[12] == 2);
		byte[] c = dev.last;
		assertEquals("CUNE", new String(c, 0, 4));
		// The CRC over the first 16 bytes is stored with its low byte at 16 and its high byte at
		// 17.
		long crc = Config.crc16(c, 0, 16);
		assertEquals(crc & 0xFF, c[16] & 0xFF);
		assertEquals(crc >> 8, c[17] & 0xFF);
		assertEquals(7, c[13]);
		String text = "x".repeat(64);
		Config.ws.sendCmd(1, text);
		// The stub decrypts 64-byte blocks with the session key. A 64-character string coming back
		// as its own bytes shows that string commands are encrypted too.
		await(() -> Arrays.equals(dev.last, text.getBytes()));
		int before = dev.commands.get();
		for (int i = 0; i < 20; i++) Config.ws.sendCmd(1, text);
		await(() -> dev.commands.get() == before + 20);
		Config.ws.sendCmd(9, (byte) 3, (byte) 3);
		Config.ws.sendCmd(9, text);
	}

	@Test
	public void statusPacketsAreKept() throws Exception {
		assertEquals("", Config.ws.getStat(1));
		connect(1, dev);
		Config.ws.sendCmd(1, (byte) 2, (byte) 7);
		// Status text is the 16 state bytes in decimal, each followed by a space. Index 2 holds 7
		// because the stub stores c[13] at c[12] & 15.
		await(() -> Config.ws.getStat(1).equals("0 0 7 0 0 0 0 0 0 0 0 0 0 0 0 0 "));
		assertEquals("", Config.ws.getStat(9));
	}

	@Test
	public void eventsReachThePage() throws Exception {
		connect(1, dev);
		Config.ws.sendCmd(1, (byte) 2, (byte) 7);
		await(() -> page.count("event", "2 7 ", 1) == 1);
	}

	static byte[] packet(byte[] key, int type, int len, int... payload) throws Exception {
		// Builds a 32-byte plaintext: CUNE, then the type at 8, the declared length at 12 and the
		// payload from 16. It is then encrypted with key into two blocks.
		byte[] p = new byte[32];
		System.arraycopy("CUNE".getBytes(), 0, p, 0, 4);
		p[8] = (byte) type;
		p[12] = (byte) len;
		for (int i = 0; i < payload.length; i++) p[16 + i] = (byte) payload[i];
		return Config.encrypt_data(key, p);
	}

	@Test
	public void shortPacketsAndBadLengthsAreDropped() throws Exception {
		byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
		devData d = new devData();
		d.id = 5;
		d.loggedin = true;
		d.sessionKey = key;
		a.devices[5] = d;
		// The first packet is cut to 8 bytes, less than a block. Lengths 17 and 40 exceed the 16
		// bytes left after the header. All three must leave no message and no status.
		a.devData(5, Arrays.copyOf(packet(key, 5, 2, 1, 2), 8));
		a.devData(5, packet(key, 5, 17, 1, 2));
		a.devData(5, packet(key, 6, 40, 1, 2));
		assertEquals(0, page.urls.size());
		assertEquals("", a.getStat(5));
		a.devData(5, packet(key, 5, 2, 1, -2));
		assertEquals(1, page.count("event", "1 -2 ", 5));
		a.devData(5, packet(key, 6, 3, 4, 5, 6));
		assertEquals("4 5 6 ", a.getStat(5));
	}

	@Test
	public void crcAndCipherRules() throws Exception {
		assertEquals(0x4B37, Config.crc16("x123456789".getBytes(), 1, 9));
		byte[] key = new byte[32];
		// Five bytes pad to one block and decrypt to the input plus 11 zero bytes. Twenty
		// encrypted bytes decrypt as the first block only.
		byte[] enc = Config.encrypt_data(key, "hello".getBytes());
		assertEquals(16, enc.length);
		assertArrayEquals(Arrays.copyOf("hello".getBytes(), 16), Config.decrypt_data(key, enc));
		assertEquals(16, Config.decrypt_data(key, Arrays.copyOf(enc, 20)).length);
	}
}
