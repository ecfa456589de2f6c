/*
 * Bundles the activity, open socket and device id that GetPacket reads.
 */
package abix.vers;

import java.net.Socket;

public class SocketData {
	webActivity ctx;
	Socket sock;
	int id;
}
