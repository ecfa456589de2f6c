/*
 * Key-value store for the page, kept in a Properties table; a missing key reads as an empty
 * string. Every change is written through Config.save, which saves Config.st's items, so Config.st
 * must be this instance for changes to persist.
 */
package abix.vers;

import android.webkit.JavascriptInterface;

import java.util.Properties;

public class StorageInterface {
	webActivity activ;
	Properties items = new Properties();

	public StorageInterface(webActivity a) {
		activ = a;
	}

	public void link(webActivity a) {
		activ = a;
	}

	@JavascriptInterface
	public String getItem(String name) {
		return getItem(name, "");
	}

	@JavascriptInterface
	public String getItem(String name, String defValue) {
		return items.getProperty(name, defValue);
	}

	@JavascriptInterface
	public void setItem(String name, String value) {
		items.setProperty(name, value);
		Config.save();
	}

	@JavascriptInterface
	public void delItem(String name) {
		items.remove(name);
		Config.save();
	}
}
