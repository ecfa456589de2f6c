package abix.vers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class webActivity extends Activity {
	public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    VideoView videoView;
    String avaName;
    LoadWEB loader;
    final int MENU_PASS = 4;
    final int MENU_IMG = 5;
    Config cfg = null;
    String startPage = "";
    int noFinish = 0;
    boolean isvideo = false;
    Thread thread = null;
	
    public void sendNotification(String msg, int dev_id, int zone_id) {
        mNotificationManager = (NotificationManager) this.getSystemService (Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
        		new Intent(this, webActivity.class), 0);
        Config.setItem("alarm_dev", ""+dev_id);
        Config.setItem("alarm_zone", ""+zone_id);
        if (Config.getItem("paused", "0").equals("1")) {
        	Config.setItem("alarm", "1");
        }else
        	if(zone_id>0) toJS("showZone", ""+zone_id, dev_id);
        
        if (thread==null || !thread.isAlive()) {
        	thread = new Thread() {
	            public void run() {
	            	Context ctx = getApplicationContext();
	            	MediaPlayer mp = MediaPlayer.create(ctx, R.raw.alarm);
	            	mp.setLooping(true);
	            	Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	            	long[] arr = {1000, 500, 200, 1000};
	            	// sound and vibrate until the alarm is dropped
	            	do {
	            		vibrator.vibrate(arr, -1);
	            		if (!mp.isPlaying() ) {
			                mp.start();
			             }
	            		try {
							sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            	}while(Config.getItem("alarm").equals("1"));
	            	mp.stop();
	            	mp.release();
	            }
	        };
	        thread.start();
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.logo)
        .setContentTitle("ВЭРС")
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());        
    }
	@Override
	public void onBackPressed() {
		Config.wv.loadUrl("javascript:backPressed()");
	}
	public void onBackPressed2() {
		Config.log("Back Pressed 2 ");
		try { Config.au.pause();} catch(Exception ex) {}
    	moveTaskToBack(true);
	}
	@Override
	public void onPause() {
		super.onPause();
	    MyApplication.paused();
	    Config.log("ON Pause");
	    Config.setItem("paused", "1");
	    Config.paused = 1;
	}
	@Override
	public void onResume() {
		super.onResume();
		MyApplication.resumed();
		Config.paused = 0;
		Config.setItem("paused", "0");
		try { Config.au.setMute(false);} catch(Exception ex) {}
		Config.log("onResume");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Config.log("On Restart. ");
	}

	@Override
	public void onStart() {
		super.onStart();
		Config.log("On Start. ");
	}

	@Override
	public void onStop() {
		super.onStop();
		Config.log("On Stop. ");
	}
	
	@Override
	public void onDestroy() {
		Config.log("On Destroy. ");
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
    public void startServices() {
    }

	public Object onRetainNonConfigurationInstance() {
	   return this.cfg;
   }
	@Override
	public void onNewIntent(Intent intent) {
		Config.update();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (intent.hasExtra("act")) Config.act = intent.getExtras().getInt("act");
		String tmp = Config.getItem("alarm_zone", "0");
		if (!tmp.equals("0")) toJS("showZone", tmp, Integer.parseInt(Config.getItem("alarm_dev", "0"), 10));
		dropAlarm();
	}
	public void dropAlarm() {
		Config.setItem("alarm", "0");
		thread = null;
	}
	void setFullscreen(boolean full) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (full)
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }
	
	private static final String TAG = "WebView";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Config.log("ON Create ");
		devDataTEST();
		Log.d(TAG, "onCreate " + toString());
		  
	     setContentView(R.layout.web);
	     if (getIntent()!=null&&getIntent().hasExtra("kill")&&getIntent().getExtras().getInt("kill") == 1) {
	    	 Config.log("KILL");
	    	 Log.d(TAG, "KILL");
	     }else{
	    	 Config.log("Init...");
		     File file = new File(Config.appDataPath);
		     if (!file.exists()) file.mkdirs();
		     Config.wv = findViewById (R.id.webView1);
			 Config.wv.getSettings().setJavaScriptEnabled(true);
			 Config.wv.setBackgroundColor(Color.TRANSPARENT);
			 Config.wv.setWebViewClient(new HelloWebViewClient());
			 
			 Config.log("WebView object created");
			 
			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
			 
			 if (Config.st == null) { Config.st = new StorageInterface(this); } else { Config.st.link(this);}        
		     Config.wv.addJavascriptInterface(Config.st, "AndStorage");
		     if (Config.au == null) { Config.au = new AudioInterface(this); } else {Config.au.link(this);}        
		     Config.wv.addJavascriptInterface(Config.au, "AndAud");
		     
		     if (Config.ws == null) { Config.ws = new WSInterface(this, null); } else {Config.ws.link(this, null);}        
		     Config.wv.addJavascriptInterface(Config.ws, "WS");
		     Config.update();
		     Config.coldStart = 0;
		       		
		 	try {
			     PackageInfo pInfo;
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				 Config.VER = pInfo.versionName;
			     Config.setItem("ver", Config.VER);
			     Config.log("version: " + Config.VER);
		    } catch (PackageManager.NameNotFoundException e) {
		    	e.printStackTrace();
		    }
		     DisplayMetrics metrics = new DisplayMetrics();
		     getWindowManager().getDefaultDisplay().getMetrics(metrics);
		     Config.w = metrics.widthPixels;
		     Config.h = metrics.heightPixels;
		     if (Config.w>Config.h) {
		    	 Config.h = metrics.widthPixels;
		     	Config.w = metrics.heightPixels;
		     } 
		  	 
		     Config.screen = Config.w+"x"+Config.h;
		     Log.d("Resolution", "resolution: " + Config.screen);
		     Config.setItem("screen", Config.screen);
		     String customHtml = "<html><body style=\"background:#000000; color:#009900;\"><br /><br /><br /><center>Loading...</center></body></html>";
		     Config.wv.loadData(customHtml, "text/html", "UTF-8");
		     Config.wv.loadUrl("file:///android_asset/2js.htm");
		     Config.save();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	     	Config.wv.setVisibility(View.VISIBLE);
	     }
			 
	}

	private class HelloWebViewClient extends WebViewClient {
	    
		@Override
		public void onLoadResource(WebView view, String url) {		
		}
		
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	Log.i("WV", "ERROR: " + errorCode + " : " + description + " URL: "+ failingUrl);
	    	String customHtml = "<html><body style=\"background:#000000; color:#009900;\"><br /><br /><br /><center>Service unavailable</center></body></html>";
	    		view.loadData(customHtml, "text/html", "UTF-8");
	    }
	    @Override
	    public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {
	        WebResourceResponse response = null;
	        // Map tile requests are fetched over http instead of https
	        if (url.contains("https://") && url.contains("/tiles?")) {
		         try {
		             URL urlConnection = new URL(url.replaceFirst("https://", "http://"));
		             InputStream is = urlConnection.openStream();
		         	response = getPngWebResourceResponse(is);
		         }
		         catch (IOException e) {
		             // Return null, the URL does not exist or is not reachable
		         }
		     }
		     else {
		         // Handle any normal browsing (Eg. The HTML)
		         response = super.shouldInterceptRequest(view, url);
		     }
		     return response;
	    }

	    private WebResourceResponse getCssWebResourceResponseFromAsset(String url) {
	        WebResourceResponse response = null;

	        try {
	            InputStream is = new URL("http://www.somewebsite.com/a.txt").openStream();
	            response = getPngWebResourceResponse(is);
	        } catch (IOException e) {
	        }

	        return response;
	    }

	    private WebResourceResponse getPngWebResourceResponse(InputStream data) {
	        return new WebResourceResponse("image/png", "UTF-8", data);
	    }
	}
	public String addSlashes(String str) {
	    return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\u0027");	  }   
		
	public void toJS(String act, String data, int from) {
		String str = "{\"act\":\"" + addSlashes(act) + "\", \"data\":\"" + addSlashes(data) + "\", \"from\":\"" + from + "\"}";
		Log.d(TAG, "toJS: "  + str);
		Config.wv.loadUrl("javascript:java2js('" + str.replace("\\", "\\\\") + "');");	 	
	}
	//--------- NET INTERFACE ---------
	final int MAX_DEVS = 100;
	devData devices[] = new devData[MAX_DEVS];
	public devData findDev(int id) {	
		for(int i=0; i<MAX_DEVS; i++) 
			if (devices[i]!=null) if (devices[i].id == id) return devices[i];
		return null;
	}
	public void runDev(int id, String addr, int port, String pass) {
		devData cur;
		if (devices[id] == null) {
			cur = new devData();
			cur.ctx = this;
			cur.addr = addr;
			cur.port = port;
			cur.pass = pass;
			cur.id = id;
			cur.online = false;
			cur.loggedin = false;
			cur.sessionKey = null;
			devices[id] = cur;
			
		}else {
			cur = devices[id];
			cur.addr = addr;
			cur.port = port;
			cur.pass = pass;
		}
		if (cur.online) devOffline(id);
		if (!cur.online) {
			cur.pack = new netSocket();
			cur.running = cur.pack.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cur);
		}
	}
	public void devOnline(int id) {
		if (devices[id] != null) {			
			devices[id].online = true;
			toJS("online", "", id);
		}
	}
	public void devOffline(int id) {
		if (devices[id] != null) {	
			devices[id].online = false;
			devices[id].loggedin = false;
			devices[id].sessionKey = null;
			if(devices[id].running!=null) devices[id].running.cancel(true);
			if (devices[id].pack!=null) {
				try {
					devices[id].pack.mySock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				devices[id].pack.cancel(true);
			}
			devices[id].pack = null;
			devices[id].running = null;
			toJS("offline", "", id);
		}
	}
	public void devData(int id, char data[]) {
		if (devices[id] != null) {
			byte arr[] = new byte[data.length];
			for(int i=0; i<data.length; i++) arr[i] = (byte) data[i];
			devData(id, arr);
		}			
	}
	public void devData(int id, byte data[]) {
		if (devices[id] != null) {
			Log.i("ww", "len: " + data.length);	
			Config.log("len: " + data.length);
			if (!devices[id].loggedin) {
				try {
					String pass = devices[id].pass;
					int rr=0;
					if (pass.length()<32) for(rr=pass.length(); rr<32; rr++) pass += "\0";			
					byte data2[] = Config.decrypt_data(pass.getBytes(), data);	
					for(rr=0; rr<256; rr++) data2[rr]  ^= pass.getBytes()[(rr%32)];
					devices[id].sessionKey = new byte[32]; 
					for(rr=0; rr<32; rr++) devices[id].sessionKey[rr] = data2[rr];
					byte res[] = md5(data2);
					devices[id].pack.send(res);
					Thread.sleep(400);
					sendCmd(id, (byte)0x00, (byte)0x00);
					Thread.sleep(400);
					sendCmd(id, (byte)0x00, (byte)0x00);
					toJS("connected", "", id);
					devices[id].loggedin = true;
					return;
				}catch(Exception ex){
					Config.log("hren " +ex);
					Log.i("READ", "LOGIN EX: " + ex);
					toJS("rejected", "", id);
				}
			}else{
				int i;
				Config.log("header of the packet: ");
				try {
					byte data2[] = Config.decrypt_data(devices[id].sessionKey, data);
					if (data2 == null || data2.length < 16) {
						Config.log("short packet");
						return;
					}
					Config.log(printHEX(data2, 0, 16));
					int type = (int)to_int32(data2, 8);
					int len = (int)to_int32(data2, 12);
					Config.log("type="+type+"  len="+len);
					if (len < 0 || len > data2.length - 16) {
						Config.log("bad packet length: " + len);
						return;
					}
					if (type == 0x06) {
						if (devices[id].stat == null) devices[id].stat = new byte[len];
						if (devices[id].stat.length!=len) devices[id].stat = new byte[len];
						copyBytes(data2, 16, len, devices[id].stat);
					}
					if (type == 0x05) {
						String sres = "";
						for(i=0; i<len; i++) sres += data2[i+16] + " ";
						toJS("event", sres, id);
					}
					
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				}
				
			}
		}	
	}
	public String printHEX(byte data2[], int fr, int len) {
		String res = "";
		for(int i=0; i<len; i++) {			
			res += Integer.toString(data2[fr+i], 16) + " ";
		}		
		return res;
	}
	public void devDataTEST() {
		byte data[] = BrowsePicture.readFileFromAssets(this, "hello.bin");
		long res = Config.crc16(data, 0, data.length);
		Config.log("CRC = " + res);
	}
	public void devDataTEST2() {
		byte data[] = BrowsePicture.readFileFromAssets(this, "hello.bin");
		try {
			String pass = "admin";
			int rr=0;
			if (pass.length()<32) for(rr=pass.length(); rr<32; rr++) pass += "\0";			
			byte data2[] = Config.decrypt_data(pass.getBytes(), data);	
			for(rr=0; rr<256; rr++) data2[rr]  ^= pass.getBytes()[(rr%32)];
			byte sessionKey[] = new byte[32]; 
			for(rr=0; rr<32; rr++) sessionKey[rr] = data2[rr];
			byte res[] = md5(data2);
			for (rr=0; rr<16; rr++) Config.log("md5["+rr+"] = " + (res[rr]>=0 ? res[rr] : (res[rr]+256)) );
		}catch(Exception ex){
			Config.log("hren " +ex);
		}

	}
	
	public void sendCmd(int id, byte cmd, byte param) {
		byte[] data = new byte[64];
		int i;
		for(i=0; i<64; i++) data[i] = 0;
		data[0] = 0x43;	
		data[1] = 0x55;	
		data[2] = 0x4E;	
		data[3] = 0x45;		
		data[8] = 0x01;	
		data[12] = cmd;
		data[13] = param;	
		data[63] = 0x12;	
		long res = Config.crc16(data, 0, 16);
		data[16] = (byte)(0x00FF & res);
		data[17] = (byte)((0xFF00 & res)>>8);
		sendCmd(id, data);
	}
	public void sendCmd(int id, byte cmd[]) {
		if (devices[id] == null) {
			Log.i("READ", "dev notfound " + id);
		}else 
		if (!devices[id].online) {
			Log.i("READ", "dev offline " + id);
		}else 
		if (devices[id] != null) {
			try {
				if (devices[id].sessionKey != null) {
					if (cmd==null) {
						Log.d("CMD", "CMD NULL !!!!");
						Config.log("CMD NULL !!!!");
					}else{
						byte cmd2[] = Config.encrypt_data(devices[id].sessionKey, cmd);
						devices[id].pack.send(cmd2);
						Log.i("READ", "cmd sent");
						Config.log("cmd sent");
					}
				}
			}catch (Exception ex){
				Log.i("SEND", "wv send ex: " + ex);
				Config.log("CMD send ex: " + ex);
				ex.printStackTrace();
			}
		}
	}
	public void copyBytes(byte[] src, int srcPos, int len, byte[] dst) {
		copyBytes(src, srcPos, len, dst, 0);
	}		
	public void copyBytes(byte[] src, int srcPos, int len, byte[] dst, int dstPos) {
		for(int i=0; i<len; i++) dst[dstPos+i] = src[srcPos+i];
	}
	public String getStat(int id) {
		String res;
		if (devices[id] == null) return ""; else if (devices[id].stat==null) return ""; else res = "";
		for(int i=0; i<devices[id].stat.length; i++) res += devices[id].stat[i] + " ";  
		return res;  
	}
	
	long K[] =  {
			0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee ,
			0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501 ,
			0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be ,
			0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821 ,
			0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa ,
			0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8 ,
			0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed ,
			0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a ,
			0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c ,
			0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70 ,
			0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05 ,
			0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665 ,
			0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039 ,
			0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1 ,
			0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1 ,
			0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };
	int shifts[] = { 7, 12, 17, 22,  7, 12, 17, 22,  7, 12, 17, 22,  7, 12, 17, 22,
                     5,  9, 14, 20,  5,  9, 14, 20,  5,  9, 14, 20,  5,  9, 14, 20,
                     4, 11, 16, 23,  4, 11, 16, 23,  4, 11, 16, 23,  4, 11, 16, 23,
                     6, 10, 15, 21,  6, 10, 15, 21,  6, 10, 15, 21,  6, 10, 15, 21 };

	long LEFTROTATE(long x, int c) {
		x &= 0xFFFFFFFFL;
		x = x << c & 0xFFFFFFFFL | x >> (32 - c) & 0xFFFFFFFFL;
		return x;
	}
	public byte[] md5(byte str[]) 
	{
	    final long initial_len = str.length;
	    byte res[] = new byte[16];
	    long a0 = 0x67452301;  
	    long b0 = 0xefcdab89L;
	    long c0 = 0x98badcfeL;
	    long d0 = 0x10325476;
	    int new_len;
	    byte msg[] = new byte[320];
	    long M[] = new long[16];

	    for (new_len = (int)initial_len + 1; new_len % 64 != 56; new_len++);
	    
	    Config.log("inlen "+initial_len + "  new_len="+new_len);
	    for(int i=0; i<initial_len; i++)   msg[i] = str[i];

	    msg[(int)initial_len] = (byte)0x80;
	    for (int i = (int)initial_len + 1; i < new_len; i++)   msg[i] = 0x00;
	    
	    to_bytes(initial_len * 8, msg, new_len);
	    to_bytes(initial_len >> 29, msg, new_len + 4);
	    for (int offset = 0; offset < new_len; offset += (512 / 8)) {
	        for (int i = 0; i < 16; i++)
	            M[i] = to_int32(msg, offset + i*4);
	        long A = a0;
	        long B = b0;
	        long C = c0;
	        long D = d0;
	        for (int i = 0; i < 64; i++) {
	            long F, g;
	            if (i < 16) {
	            	F = (B & C) | ((~B) & D);
	                g = i;
	            } else if (i < 32) {
	            	F = (D & B) | ((~D) & C);
	                g = (5*i+1) % 16;
	            } else if (i < 48) {
	            	F = B ^ C ^ D;
	                g = (3*i+5) % 16;
	            } else {
	            	F = C ^ (B | (~D));
	                g = (7*i) % 16;
	            }
	            A &= 0xFFFFFFFF;
	            B &= 0xFFFFFFFF;
	            C &= 0xFFFFFFFF;
	            D &= 0xFFFFFFFF;
	            F &= 0xFFFFFFFF;
	            long temp = D;
	            D = C;
	            C = B;
	            B = B + LEFTROTATE((A + F + K[i] + M[(int)g]), shifts[i]);
	            A = temp;
	        }
	        a0 += A;
	        b0 += B;
	        c0 += C;
	        d0 += D;
	    }

	    to_bytes(a0, res, 0);
	    to_bytes(b0, res, 4);
	    to_bytes(c0, res, 8);
	    to_bytes(d0, res, 12);
	    return res;
	}
	void to_bytes(long val, byte bytes[], int pos) {		
	    bytes[pos + 0] = (byte)((val >> 0) & 0xff);
	    bytes[pos + 1] = (byte)((val >> 8) & 0xff);
	    bytes[pos + 2] = (byte)((val >> 16) & 0xff);
	    bytes[pos + 3] = (byte)((val >> 24) & 0xff);
	}
    long to_int32(byte[] bytes, int offs) {
    	long res = 0x00;

        for (int i = 0; i < 4; i++) {
             res |=  (0xffL & bytes[offs + i]) << (i * 8);
        }
        return res;
    }
	//--------------------------------
	public void call(String num) {
		Intent call = new Intent(Intent.ACTION_DIAL);
		call.setData(Uri.parse("tel:"+num));
		startActivity(call);

	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}
	
		public void share(String mess) {
			Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, mess);
		    sendIntent.setType("text/plain");
		    startActivity(sendIntent);
		}	
		public int update(String apkurl) {
			try {
				URL url = new URL(apkurl);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				File file = getExternalFilesDir("download");
				File outputFile = new File(file, "vers.apk");
				FileOutputStream fos = new FileOutputStream(outputFile);
				InputStream is = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ((len1 = is.read(buffer)) != -1) {        
				     fos.write(buffer, 0, len1);
				}
				fos.close();
				is.close();
				Intent promptInstall = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(outputFile),
				"application/vnd.android.package-archive");
				startActivity(promptInstall);
				return 1;
			}catch(Exception ex) {
				return 0;
			}
		}
		public void softExit() {
			Config.update();
			moveTaskToBack(true);
		}
		public void showFile(String fname, String type) {
			fname = "file://"+fname;
			Uri selectedUri = Uri.parse(fname);
			Intent intent = new Intent(Intent.ACTION_VIEW, selectedUri);
			intent.setDataAndType(selectedUri, type);
			startActivityForResult(intent, 500);
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Config.log("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " actType=" + avaName);
			Bitmap croppedBmp;
			switch (requestCode) {
			case 200:
				 {
					 if (resultCode != RESULT_CANCELED) {
						 Uri selectedImage = data.getData();
				            try {
				            	InputStream iStream = getContentResolver().openInputStream(selectedImage);
				            	croppedBmp = BrowsePicture.cropStream(iStream, Config.w, Config.h);
				            	BrowsePicture.saveBitmap(Config.appDataPath + avaName + "Big.jpg", croppedBmp);
				            	BrowsePicture.scaleBitmap(croppedBmp, Config.avaSizeSml, Config.avaSizeSml, Config.appDataPath + avaName + "Small.jpg");
				            	toJS("set_ava", Config.appDataPath + avaName + "Small.jpg " + Config.appDataPath + avaName + "Big.jpg", 0);
				            }catch (Exception ex) {}
				     } else return;
				 }
				 break;
			 default:
				 break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		public void selectAva(String smallPath) {
			avaName = smallPath;
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult( photoPickerIntent, 200 );
		}
		public void remove() {
			finish();
		}
		}
