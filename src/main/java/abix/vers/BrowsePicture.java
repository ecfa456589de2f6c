/*
 * Static helpers for files and pictures that share no state. Text is read, appended or overwritten
 * by path, folders are walked recursively, and pictures are cropped around their centre and
 * written as JPEG. The text and asset helpers log I/O errors or return an empty or null value. The
 * JPEG writers pass IOException up to the caller instead.
 */
package abix.vers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public class BrowsePicture {

	public static ArrayList<File> listFilesWithSubFolders(File dir) {
		ArrayList<File> files = new ArrayList<File>();
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) files.addAll(listFilesWithSubFolders(file));
			else files.add(file);
		}
		return files;
	}

	public static void appendFile(String path, String text) {
		// The true flag opens the file in append mode, so text goes after what is already there,
		// and a file that is absent is created.
		try (FileWriter out = new FileWriter(path, true)) {
			out.write(text);
		} catch (IOException e) {
			Config.log("appendFile ex: " + e);
		}
	}

	public static String readTextFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		} catch (IOException e) {
			// Any read failure, a missing file included, gives an empty string, the same as an
			// empty file.
			return "";
		}
	}

	public static void saveStringToFile(String text, String path) {
		try (FileWriter out = new FileWriter(path)) {
			out.write(text);
		} catch (IOException e) {
			Config.log("saveStringToFile ex: " + e);
		}
	}

	public static byte[] readFileFromAssets(Context ctx, String name) {
		try (InputStream in = ctx.getAssets().open(name)) {
			return in.readAllBytes();
		} catch (IOException e) {
			Config.log("readFileFromAssets ex: " + e);
			return null;
		}
	}

	// cuts the picture to the w:h shape around its centre
	public static Bitmap cropStream(InputStream stream, int w, int h) {
		Bitmap src = BitmapFactory.decodeStream(stream);
		int cw = src.getWidth(), ch = src.getHeight();
		// Compares the cw:ch shape with w:h by cross-multiplying in long. A wider source keeps its
		// height and narrows; otherwise it keeps its width and shortens. For 600x400 cut to
		// 320:480, 600*480 > 400*320, so cw = 400*320/480 = 266 and x starts at (600-266)/2 = 167.
		if ((long) cw * h > (long) ch * w) cw = ch * w / h;
		else ch = cw * h / w;
		return Bitmap.createBitmap(src, (src.getWidth() - cw) / 2, (src.getHeight() - ch) / 2, cw, ch);
	}

	public static void saveBitmap(String path, Bitmap bmp) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	public static void scaleBitmap(Bitmap bmp, int w, int h, String path) throws IOException {
		saveBitmap(path, Bitmap.createScaledBitmap(bmp, w, h, true));
	}
}
