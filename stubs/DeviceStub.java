// Stand-in for the security device (not the real device): it listens on a TCP port, logs the app in
// with the AES hello and the MD5 reply, keeps 16 state bytes set by CUNE commands, and answers each
// with a status packet (type 6) and, for a command other than 0, an event packet (type 5).
// Start: java stubs/DeviceStub.java PORT PASSWORD
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStub extends Thread {
	final ServerSocket server;
	final byte[] key;
	final byte[] state = new byte[16];
	/** the last command read, decrypted, good or not */
	public volatile byte[] last;
	/** how many commands were read */
	public final AtomicInteger commands = new AtomicInteger();

	public DeviceStub(int port, String password) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		key = Arrays.copyOf(password.getBytes(), 32);
		setDaemon(true);
	}

	public int port() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		DeviceStub dev = new DeviceStub(Integer.parseInt(args[0]), args[1]);
		System.out.println("device stand-in on 127.0.0.1:" + dev.port());
		dev.run();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		server.close();
	}

	static byte[] aes(int mode, byte[] k, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c.doFinal(data);
	}

	/** The hello for the random bytes p: p XOR the key repeated, encrypted with the key. */
	static byte[] hello(byte[] p, byte[] k) throws GeneralSecurityException {
		byte[] x = new byte[p.length];
		for (int i = 0; i < p.length; i++) x[i] = (byte) (p[i] ^ k[i % 32]);
		return aes(Cipher.ENCRYPT_MODE, k, x);
	}

	static int crc(byte[] d, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= d[i] & 0xFF;
			for (int b = 0; b < 8; b++) crc = (crc >>> 1) ^ ((crc & 1) * 0xA001);
		}
		return crc;
	}

	void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			byte[] p = new byte[256];
			new SecureRandom().nextBytes(p);
			out.write(hello(p, key));
			byte[] reply = new byte[16];
			in.readFully(reply);
			if (!Arrays.equals(reply, MessageDigest.getInstance("MD5").digest(p))) return;
			byte[] session = Arrays.copyOf(p, 32);
			byte[] cmd = new byte[64];
			while (true) {
				in.readFully(cmd);
				byte[] c = aes(Cipher.DECRYPT_MODE, session, cmd);
				last = c;
				commands.incrementAndGet();
				int crc = crc(c, 16);
				if (c[0] != 'C' || c[1] != 'U' || c[2] != 'N' || c[3] != 'E'
						|| (c[16] & 0xFF) != (crc & 0xFF) || (c[17] & 0xFF) != crc >> 8) continue;
				synchronized (state) {
					state[c[12] & 15] = c[13];
					send(out, session, 6, state.clone());
				}
				if (c[12] != 0) send(out, session, 5, new byte[] {c[12], c[13]});
			}
		} catch (Exception e) {
			// the link is closed
		}
	}

	static void send(OutputStream out, byte[] session, int type, byte[] payload) throws Exception {
		byte[] packet = new byte[(16 + payload.length + 15) / 16 * 16];
		packet[0] = 'C';
		packet[1] = 'U';
		packet[2] = 'N';
		packet[3] = 'E';
		packet[8] = (byte) type;
		packet[12] = (byte) payload.length;
		System.arraycopy(payload, 0, packet, 16, payload.length);
		out.write(aes(Cipher.ENCRYPT_MODE, session, packet));
		out.flush();
		Thread.sleep(200);
	}
}
