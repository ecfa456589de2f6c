/*
 * Lets the page play one sound file at a time and pause or mute it. Every call works on the single
 * MediaPlayer kept in mp.
 */
package abix.vers;

import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

public class AudioInterface {
	webActivity activ;
	MediaPlayer mp;

	public AudioInterface(webActivity a) {
		activ = a;
	}

	public void link(webActivity a) {
		activ = a;
	}

	@JavascriptInterface
	public void play(String path) {
		try {
			// The earlier player is released before a new one is made, so a second play stops the
			// first sound instead of mixing with it.
			if (mp != null) mp.release();
			mp = new MediaPlayer();
			mp.setDataSource(path);
			mp.prepare();
			mp.start();
		} catch (Exception ex) {
			Config.log("play ex: " + ex);
		}
	}

	@JavascriptInterface
	public void pause() {
		if (mp != null && mp.isPlaying()) mp.pause();
	}

	@JavascriptInterface
	public void setMute(boolean on) {
		float vol = on ? 0 : 1;
		if (mp != null) mp.setVolume(vol, vol);
	}
}
