/*
 * Holds one device's connection settings, session key, login and online flags, and task.
 */
package abix.vers;

import android.os.AsyncTask;

public class devData {
	int id; //домашний ID устройства
	netSocket pack;
	AsyncTask<devData, Integer, Integer> running;
	String addr;
	int port;
	String pass;
	byte[] sessionKey;
	webActivity ctx;
	boolean loggedin = false;
	boolean online = false;
	byte[] stat;
}
