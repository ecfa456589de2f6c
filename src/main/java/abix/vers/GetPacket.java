/*
 * Background loop that reads the socket in a SocketData and passes each chunk, trimmed to its
 * length, with the device id to webActivity.devData until end of stream or an error.
 */
package abix.vers;

import android.os.AsyncTask;

import java.io.InputStream;
import java.util.Arrays;

public class GetPacket extends AsyncTask<SocketData, Integer, Integer> {

	@Override
	protected Integer doInBackground(SocketData... params) {
		byte buf[] = new byte[4096];
		try {
			InputStream is = params[0].sock.getInputStream();
			int len;
			// one read is one packet
			while ((len = is.read(buf)) != -1) params[0].ctx.devData(params[0].id, Arrays.copyOf(buf, len));
		} catch (Exception ex) {
			Config.log("GetPacket ex: " + ex);
		}
		return 0;
	}
}
