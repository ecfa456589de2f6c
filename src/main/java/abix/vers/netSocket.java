/*
 * Runs a device's TCP link on a background task: it connects, reports the device online, starts a
 * GetPacket reader, and while that reader runs, writes bytes queued by send. send and the writer
 * share dataSend under the object lock. needSend is volatile so the loop sees new work without
 * locking. A closed link is reported offline and the connection is retried.
 */
package abix.vers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class netSocket extends AsyncTask<devData, Integer, Integer> {
	int port;
	String addr;
	webActivity mCtx;
	byte[] dataSend;
	volatile boolean needSend ;
	Socket mySock ;

	public synchronized void send(byte[] data){
		// a send not yet written is kept: the new bytes follow it
		if (needSend) {
			// For example, 3 unsent bytes plus a 2-byte send become one 5-byte buffer, written in
			// a single call.
			byte[] all = Arrays.copyOf(dataSend, dataSend.length + data.length);
			System.arraycopy(data, 0, all, dataSend.length, data.length);
			data = all;
		}
		dataSend = data;
		needSend = true;
		Log.i("READ","Ready to send");
	}

	@Override
	protected Integer doInBackground(devData... params) {
		mCtx = params[0].ctx;
		int id = params[0].id;
		while (!isCancelled()) {
			try {
				Config.log("Connect to: " + params[0].addr + ":" + params[0].port);
				InetAddress serverAddr = InetAddress.getByName(params[0].addr);

				mySock = new Socket(serverAddr, params[0].port);
				OutputStream os = mySock.getOutputStream();

				SocketData sdata = new SocketData();
				sdata.ctx = mCtx;
				sdata.sock = mySock;
				sdata.id = id;

				mCtx.devOnline(id);
				Thread.sleep(1000);

				GetPacket readSock = new GetPacket();
				AsyncTask<SocketData, Integer, Integer> running = readSock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sdata);
				// Poll for pending data while the reader task is alive
				while (running.getStatus().equals(AsyncTask.Status.RUNNING)) {
					if (needSend) {
						byte[] out;
						// Taking the buffer and clearing the flag together means a concurrent send
						// either lands in this buffer or sets needSend again for the next pass.
						synchronized (this) {
							out = dataSend;
							needSend = false;
						}
						try {
							os.write(out);
							os.flush();
							Log.i("READ", "Sent bytes: " + out.length);
							Config.log("Sent bytes: " + out.length);
						} catch (Exception ex) {
							Log.i("READ", "nS Send Ex: " + ex);
							// A write failure leaves the poll loop, so the socket is closed and
							// the outer loop reconnects.
							break;
						}
					}
				}
				if (!isCancelled()) mCtx.devOffline(id);
				try {
					Log.i("READ", "nS Closing");
					Config.log("nS Closing");
					mySock.close();
				} catch (Exception ex) {
					Log.i("READ", "nS Closing Ex: " + ex);
					Config.log("nS Closing Ex: " + ex);
				}
			}
			catch (Exception e){
				Config.log("Cant connect ex: " + e);
				mCtx.toJS("unreachable","",id);
				// A connect or setup failure ends the task with -1, while only cancellation
				// returns 0.
				return -1;
			}
		}
		return 0;
	}



	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPostExecute(Integer result) {


	}

	@Override
	protected void onCancelled(Integer result) {
	}


}
