/*
 * Gives page script in a WebView a set of calls, each marked @JavascriptInterface. Most calls
 * forward to the linked webActivity or to the Config.st value store. File calls work under
 * Config.appDataPath: folder listings are allowed only inside that root, and each device's log
 * lives in its own devlog_<id>.txt file there.
 */
package abix.vers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WSInterface {
	private String TAG = "WSI";
	/**
	 * Every forwarding call acts on this reference, which link can replace; the Handler arguments
	 * are never stored.
	 */
	webActivity activ;

	public WSInterface(webActivity a, Handler mHandler){
		Log.d(TAG,"Create");
		activ = a;
	}
	
	public void link(webActivity a, Handler mHandler){
		activ = a;
	}

	
	@JavascriptInterface
	public String getFolderList(String folderName){
		// folderName is joined to Config.appDataPath with no separator added, so it should end
		// with one for the listed entries to form valid paths.
		File folderExist = new File(Config.appDataPath + folderName); 
		if (folderExist.exists() && isInsideAppData(folderExist)){
			String sp = ""; 
			ArrayList<File> arr = BrowsePicture.listFilesWithSubFolders(folderExist);
			for (int i = 0; i<arr.size(); i++){
				// Each entry is followed by one space, so children a and b give "<root><folder>a
				// <root><folder>b " with a trailing space.
				sp += Config.appDataPath + folderName + arr.get(i).getName() + " ";
				}
			Config.log("Folder List = " + sp );
			return sp;
			}
		else
			return "";
		};

	private static boolean isInsideAppData(File f){
		try {
			String base = new File(Config.appDataPath).getCanonicalPath();
			String target = f.getCanonicalPath();
			// The separator is appended before the prefix test so a sibling such as /x/data2 is
			// not taken as inside /x/data, while the root itself still matches through equals.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so getFolderList returns an empty
			// string.
			return false;
		}
	}

	
	 @JavascriptInterface
	 public void viewImg(String path){	 
		 activ.showFile(path, "image/*");
	 }
	 
	 @JavascriptInterface
	 public void showFile(String path, String type){	 
		 activ.showFile(path, type); 
	 }
	 
	 @JavascriptInterface
	 public void setFullscreen(boolean mode){
		 activ.setFullscreen(mode);
	 }

	 @JavascriptInterface
	 public void  delValue(String name){
		Config.st.delItem(name);
	 }
	
	 
	 @JavascriptInterface
	 public String getValue(String name) {
		 return Config.st.getItem(name);
	 }

	@JavascriptInterface
	public String getValue(String name, String defValue) {
		return Config.st.getItem(name, defValue);
	}


	 @JavascriptInterface
	 public void setValue(String name, String val) {
		 Config.st.setItem(name, val);
	 }

	 @JavascriptInterface
	 public int clientWidth() {
		 return Config.w; 
	 }


	 @JavascriptInterface
	 public int clientHeight() {
		 return Config.h; 
	 }

	 
	 @JavascriptInterface
	 public String getVersion(){
		 return Config.VER;
	 }
	 

	 
	 
	 @JavascriptInterface
	 public void remove (){	  
		 activ.remove();
	 }
	 
	 @JavascriptInterface
	 public String getStartPage(){
		 return activ.startPage;
	 }

	 
	  @JavascriptInterface
	  public void processBackPressed() {
		 Log.d(TAG,"BackPressed");
		 activ.onBackPressed2();
	  }
	 @JavascriptInterface
	  public void vibrate(long milliseconds) {
		  Vibrator v = (Vibrator) activ.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		  v.vibrate(milliseconds);
	  }

		@JavascriptInterface
		public void openURL(String url) {
			Log.d(TAG, "tost: "+url);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activ.startActivity(i);
		}
		


	 @JavascriptInterface
	 public void tost(String mess) {
		Log.d(TAG, "tost: "+mess);
		Toast.makeText(activ, mess, Toast.LENGTH_SHORT).show();
	 }
	 
	 @JavascriptInterface
	 public void share(String mess){
		 activ.share(mess);
	 }
	 
	 @JavascriptInterface
	 public void log(String mess){
		 Log.d(TAG,"JS: " + mess);
		 Config.log("JS: " + mess);
	 }
	 
	 @JavascriptInterface
	 public void exit() {
		Log.d(TAG, "exit ");
		activ.onBackPressed2();
	 }
	 @JavascriptInterface
	 public void selectAva(String arg){
		 activ.selectAva(arg);
	 }
	 
	 @JavascriptInterface
	 public void showAlarm(String mess, int devID, int zoneID){
		 activ.sendNotification(mess, devID, zoneID);
	 }


	@JavascriptInterface
	public void dropAlarm(){
		activ.dropAlarm();
	}

	 @JavascriptInterface
	 public void saveDevLog(int devID, String mess){
		 // Adds one newline-terminated line per call to the same file that readDevLog and
		 // trimDevLog read.
		 BrowsePicture.appendFile(Config.appDataPath + "devlog_" + devID + ".txt", mess+"\n");
	 }

	@JavascriptInterface
	public String readDevLog(int devID){
		return BrowsePicture.readTextFile(Config.appDataPath + "devlog_" + devID + ".txt");
	}

	// Keeps only tab-separated rows whose third column is not earlier than dateStr
	@JavascriptInterface
	public void trimDevLog(int devID, String dateStr){
		String log = BrowsePicture.readTextFile(Config.appDataPath + "devlog_" + devID + ".txt");
		// Rows compare as plain strings, so dateStr and the third column need a format whose text
		// order matches time order, such as zero-padded year-month-day; rows with fewer than three
		// tab columns are dropped.
		String[] str = log.split("\n");
		String newlog = "";
		for(int i=0; i<str.length; i++){
			String[] row = str[i].split("\t");
			if(row.length>=3 && row[2].compareTo(dateStr)>=0)
				newlog += str[i]+"\n";
		}
		// Overwrites the file with only the kept rows, so if none qualify the file becomes empty.
		BrowsePicture.saveStringToFile(newlog, Config.appDataPath + "devlog_" + devID + ".txt");

	}





	@JavascriptInterface
	public void runDev(int ID, String addr, int port, String pass) {
		activ.runDev(ID, addr, port, pass);
	}

	@JavascriptInterface
	public void sendCmd(int ID, String cmd){
		// String.getBytes encodes the command with the platform default charset.
		activ.sendCmd(ID, cmd.getBytes());
	}

	@JavascriptInterface
	public void sendCmd(int ID, byte cmd1, byte cmd2){
		activ.sendCmd(ID, cmd1, cmd2);
	}

	@JavascriptInterface
	public String getStat(int ID){
		return activ.getStat(ID);
	}




}
