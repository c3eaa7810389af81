/*
 * Static helpers shared across the reader: unit conversion, resolving theme attributes and
 * resource ids by name through ReaderApplication's shared resources and package name, counting an
 * issue's items, reading a stream into text, checking connectivity, building a device id, and
 * small JSON, properties and SHA-1 helpers. The methods keep no state of their own. The only
 * shared state is ReaderApplication's static fields and singleton, which must be set up before any
 * name-based lookup or network check runs. countItems and countDownloadItems both rest on
 * countFilledFields, and several methods have an alias that returns the same result.
 */
package com.garrotor.amreader.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.StoryElement;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class AppUtils {
    public static float dpToPx(float dp, Context context) {
        
        // Scales by densityDpi over the 160 dpi baseline without rounding; for example 10 dp on a
        // 480 dpi screen gives 10 * 3 = 30 px.
        float px = (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
       
        return px;
    }
    
    public static int getThemeAttribute(Context context, String attrName, String type) {
    	TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The attribute id is looked up by name and type in the application's package, then
        // resolved against the context's theme with references followed.
        int attrId = ReaderApplication.resources.getIdentifier(attrName, type, ReaderApplication.packageName);
        
        theme.resolveAttribute(attrId, typedValue, true);
        // Colour values come back as the packed ARGB int in data; anything else, such as a
        // drawable or style reference, comes back as its resource id, so callers must know which
        // kind the attribute holds.
        if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return typedValue.data;
        else
            return typedValue.resourceId;
    	
    	
    }
    
    /**
	 * Counts the items of all stories in the issue; a story without filled
	 * fields counts as one. Readings are added for non-admin users.
	 */
	public static int countItems(Issue issue) {
		int numOfUnreadItems = 0;
		List<Section> sectionlist = issue.getSections();
        if (sectionlist != null) {
            for(Section section : sectionlist  ){
                List<Story> readingList = section.getStories();
                if (readingList != null) {
                    
    			for (Story story : readingList) {

    				// A story with body text and two photos adds 3; one with nothing filled still
    				// adds 1, so every story counts at least once.
    				if (countFilledFields(story) == 0) {
    					numOfUnreadItems++;
    				} else {
    					numOfUnreadItems += countFilledFields(story);
    				}
    			} // end readingList loop
                }
            } // end of sectionlist loop
        }
		// The admin check is read from the application singleton at call time, so the same issue
		// can give different totals for different users.
		if (!ReaderApplication.getInstance().isAdminUser() && issue.getReadings() != null) {
			numOfUnreadItems += issue.getReadings().size();
		}

		return numOfUnreadItems;
	}

	/**
	 * Same result as countItems.
	 */
	public static int countDownloadItems(Issue issue) {
		return countItems(issue);
	}

	/**
	 * Counts the body text plus each photo, video and audio element whose content is neither empty
	 * nor the literal text "null" after trimming. The emptiness test runs on the untrimmed string,
	 * so whitespace-only content counts as filled; a null photo, video or audio list adds nothing.
	 */
	private static int countFilledFields(Story story) {

		int nFilledField = 0;
		StoryElement bodyText = new StoryElement();
		bodyText.setContent(story.getBodyText());
		if (!bodyText.getContent().trim().equals("null")
				&& !bodyText.getContent().isEmpty()) {
			nFilledField++;
		}

		ArrayList<StoryElement> photoList = story.getPhotos();
		if (photoList != null) {
			for (int i = 0; i < photoList.size(); i++) {
				StoryElement bodyPhoto = photoList.get(i);
				if (!bodyPhoto.getContent().trim().equals("null")
						&& !bodyPhoto.getContent().isEmpty()) {
					nFilledField++;
				}
			}
		}
		ArrayList<StoryElement> videoList = story.getVideos();
		if (videoList != null) {
			for (int i = 0; i < videoList.size(); i++) {
				StoryElement bodyVideo = videoList.get(i);
				if (!bodyVideo.getContent().trim().equals("null")
						&& !bodyVideo.getContent().isEmpty()) {
					nFilledField++;
				}
			}
		}
		ArrayList<StoryElement> audioList = story.getAudios();
		if (audioList != null) {
			for (int i = 0; i < audioList.size(); i++) {
				StoryElement bodyAudio = audioList.get(i);
				if (!bodyAudio.getContent().trim().equals("null")
						&& !bodyAudio.getContent().isEmpty()) {
					nFilledField++;
				}
			}
		}

		return nFilledField;
	}

	public static int getResourceId(String resname, String def) {
		return ReaderApplication.resources.getIdentifier(resname, def, ReaderApplication.packageName);
	}
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-character chunks. A null stream or any read error
	 * yields an empty string rather than null, and the finally block closes the stream on both the
	 * success and error paths, ignoring close failures.
	 */
	public static String readStream(InputStream is) {
		String result = null;
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch (java.io.IOException ex) {
				result = "";
				return result;
			} finally {
				try {
					is.close();
				} catch (java.io.IOException ex) {
				}
			}
			result = writer.toString();
		} else {
			result = "";
		}

		return result;
	}

	/**
	 * Returns the text after the last '/'; with no slash lastIndexOf gives -1, so the whole string
	 * comes back. For example "a/b/c.png" gives "c.png" and "a/b/" gives an empty string.
	 */
	public static String getFileName(String fullPath) {
		return fullPath.substring(fullPath.lastIndexOf('/') + 1);
	}

	/**
	 * The context must be an Activity because of the cast below; when nothing has focus there is
	 * no window token to use and the call does nothing.
	 */
	public static void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Check if no view has focus:
		View view = ((Activity) context).getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) ReaderApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means not connected; otherwise the network's own connected state
		// decides.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return ni.isConnected();
	}

	/**
	 * Same result as isNetworkConnected.
	 */
	public static boolean isNetworkAvailable() {
		return isNetworkConnected();
	}

	/**
	 * Builds a UUID whose high 64 bits come from the hash code of the Android ID and whose low 64
	 * bits come from the hash code of the Wi-Fi MAC address, so it stays the same while both
	 * values do.
	 */
	public static String getDeviceUuid() {
		WifiManager wm = (WifiManager) ReaderApplication.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		final String mac = wm.getConnectionInfo().getMacAddress();

		// Concatenating with "" turns a null setting into the text "null", so androidId is never
		// null here and only a null MAC leads to the fixed fallback below.
		final String androidId = ""
				+ android.provider.Settings.Secure.getString(ReaderApplication.getInstance().getApplicationContext()
						.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		String ret = "";

		if (androidId == null || mac == null) {
			ret = "00000000-47e5-bffb-0000-000038f930eb";
		} else {
			UUID deviceUuid = new UUID(androidId.hashCode(),
					mac.hashCode());
			ret = deviceUuid.toString();
		}
		return ret;
	}

	/**
	 * Produces {"layout":{"name":<layout>}}; any failure is logged and the object built so far is
	 * returned, and the result is logged as well.
	 */
	public static JSONObject createLayoutJson(String layout) { 
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonv = new JSONObject();
            jsonv.put("name", layout);
            jsonObject.put("layout", jsonv);
        } catch (Exception e) {
            Log.d("Exec", e.getMessage());
        }
        Log.d("FileUtil", jsonObject.toString());
        return jsonObject;
    }
  public static String sha1(String str) throws NoSuchAlgorithmException {
        
        MessageDigest md = MessageDigest.getInstance("SHA1");

        // str.getBytes() uses the platform default charset, and a null str throws.
        byte[] digest = md.digest(str.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero:
            // byte 0x0a gives 10 + 256 = 266, "10a", then "0a". A 20-byte digest becomes 40
            // lowercase hex characters.
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    public static String hash(String str) throws NoSuchAlgorithmException {
        // Same result as sha1.
        return sha1(str);
    }

    /** Turns properties text ("key=value" lines) into a JSON object of the same pairs. */
    public static JSONObject parseProperties(String data) {
        // Properties also accepts ':' separators, '#' and '!' comments and line continuations. On
        // a parse failure the error is logged and whatever pairs were added before it are
        // returned; key order in the JSON is not fixed.
        Properties properties = new Properties();
        JSONObject json = new JSONObject();
        try {
            properties.load(new StringReader(data));
            for (String key : properties.stringPropertyNames()) {
                json.put(key, properties.getProperty(key));
            }
        } catch (Exception e) {
            Log.d("AppUtils", "parseProperties: " + e.getMessage());
        }
        return json;
    }

    /** Reloads the signed-in user's name after a sign-in or sign-out. */
    public static void refreshUserState(Context context) {
        // Delegates to the application singleton's loadSettings.
        ReaderApplication.getInstance().loadSettings();
    }
}
