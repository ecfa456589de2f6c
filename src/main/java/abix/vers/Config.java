/*
 * Holds app-wide static state shared by the activity and the page bridges, and persists the
 * StorageInterface items to storage.txt under appDataPath. It also provides the CRC and AES
 * routines the device link uses. st and appDataPath must be set before the item, save or update
 * calls.
 */
package abix.vers;

import android.util.Log;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Config {
	static WebView wv;
	static StorageInterface st;
	static AudioInterface au;
	static WSInterface ws;
	static String appDataPath;
	static String VER;
	static int w, h;
	static String screen;
	static int paused;
	static int act;
	static int coldStart = 1;
	static int avaSizeSml = 128;

	public static void log(String mess) {
		Log.d("VERS", mess);
	}

	public static void setItem(String name, String val) {
		st.setItem(name, val);
	}

	public static String getItem(String name) {
		return st.getItem(name);
	}

	public static String getItem(String name, String defValue) {
		return st.getItem(name, defValue);
	}

	public static void save() {
		try (FileOutputStream out = new FileOutputStream(appDataPath + "storage.txt")) {
			st.items.store(out, null);
		} catch (IOException e) {
			log("save ex: " + e);
		}
	}

	public static void update() {
		try (FileInputStream in = new FileInputStream(appDataPath + "storage.txt")) {
			// load adds to the items already held and overwrites equal keys. Keys held in memory
			// but absent from the file remain.
			st.items.load(in);
		} catch (IOException e) {
			log("update ex: " + e);
		}
	}

	// CRC-16/MODBUS
	public static long crc16(byte data[], int offset, int length) {
		// The result always fits in 16 bits. Only the bytes from offset up to offset+length are
		// read.
		long crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}

	// AES-256/ECB, the data padded with zero bytes to whole blocks
	public static byte[] encrypt_data(byte key[], byte data[]) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// NoPadding needs whole blocks, so the input is zero-filled to the next multiple of 16.
		// Five bytes become 16, sixteen stay 16 and seventeen become 32.
		return c.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
	}

	public static byte[] decrypt_data(byte key[], byte data[]) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Only whole blocks are decrypted, so 20 input bytes give 16. The zero fill from
		// encryption stays in the output.
		return c.doFinal(data, 0, data.length / 16 * 16);
	}
}
