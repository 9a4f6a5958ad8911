/*
 * Static network helpers: a connectivity check, opening a link in whatever activity views its URI,
 * fetching the effects manifest as text, and streaming a URL's body into a local file. Both base
 * URLs are fixed once when the class loads, from the system property when it is set and from
 * built-in hosts otherwise. The two HTTP methods block while they connect and read, and they
 * report failure differently: the manifest fetch returns null, while the file download logs the
 * error and deletes the partial file.
 */
package com.calridor.Framework;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.calridor.Utilities.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public  class NetworkManager {

	/**
	 * The system property calridor.pack.server (e.g. "http://127.0.0.1:8080") points the manifest
	 * and the downloads at another pack server.
	 */
	static private final String PACK_SERVER = System.getProperty("calridor.pack.server");

	/**
	 * The property value is used as the prefix exactly as given, so it needs its scheme and no
	 * trailing slash to form a single "/data/" path.
	 */
	static public final String CALRIDOR_EFFECTS_DOWNLOAD_URL =
			(PACK_SERVER != null ? PACK_SERVER : "https://img-cdn.calridor.com") + "/data/";
	static private final String CALRIDOR_EFFECTS_MANIFEST_URL
			= (PACK_SERVER != null ? PACK_SERVER : "https://apps.calridor.com") + "/data/?type=effect,overlay,border&category=general";
	
	/**
	 * True while the active network is connected or still connecting, so a later request can still
	 * fail; with no active network at all it returns false.
	 */
	static public boolean isOnline(Context context)
	{
	    ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting())
	    {
	        return true;
	    }
	    return false;
	}
	
	static public void openLink(Context context, String link)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(link));
		context.startActivity(i);
	}
	
	static public String downloadEffectsProfile(Context context)
	{
		// The random rnd parameter makes every request URL different, so no cache keyed on the URL
		// can return an earlier manifest.
		String location = CALRIDOR_EFFECTS_MANIFEST_URL + "&rnd=" + Math.random();
		LogUtil.w("Download manifest Success: " + location);
		URL url;
		HttpURLConnection connection = null;
		try {
			url = new URL(location);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");                                                                                                                   
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			// Connecting and reading may each wait up to 60 seconds, so this call belongs off the
			// main thread.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.connect();
			int status = connection.getResponseCode();
			// Any other status falls through to the null return after the finally block
			// disconnects.
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            String line = null;
	            StringBuilder sb = new StringBuilder();

	            // readLine strips line endings, so each line is re-terminated with "\n"; the text
	            // ends with a newline and CRLF becomes LF.
	            while((line = reader.readLine()) != null) {
	            	sb.append(line + "\n");
	            }

	            reader.close();

	            LogUtil.w("Download manifest Success: " + sb);
	            return sb.toString();
			}
		} catch (MalformedURLException e) {
			LogUtil.w("Download manifest: " + e.toString());
		} catch (IOException e) {
			LogUtil.w("Download manifest: " + e.toString());
		} finally {
			if(connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
					LogUtil.w("Download manifest: " + ex.toString());
				}
			}
		}
		
		return null;
	}


	private static final String sImmIoLink = "link";
	private static final String sImmIoPayload = "payload";
	private static final String sImmIoImagePart = "image";
	private static final String sImmIoUrl = "http://imm.io/store/";
	
	/**
	 * A malformed URL, a failed openConnection or a file that cannot be opened throws before the
	 * copy starts; errors while connecting or reading are logged and swallowed, so the caller sees
	 * them only as a missing output file.
	 */
	static public void downloadToLocal(Context context, String url, File outputFile) throws IOException 
    {
        Log.d("yy", "download to local "+url);
		
        URL address = new URL(url);

        HttpURLConnection connection = (HttpURLConnection)address.openConnection();
        // Opening the stream creates or truncates outputFile before any data arrives, so an
        // existing file there is lost even when the download then fails.
        FileOutputStream out = new FileOutputStream(outputFile);
        // the file is kept only when the whole body has been written
        boolean completed = false;
        try {
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream is = connection.getInputStream();


            byte buf[] = new byte[1024];
            int len; 
            
			while((len = is.read(buf)) != -1) {
			    out.write(buf, 0, len);
			}
			completed = true;
        }catch(MalformedURLException e) { 
        	e.printStackTrace();
        	Log.d("yy", "fail " + e.toString());
	    }catch(IOException e) {
	    	e.printStackTrace();
	    	Log.d("yy", "fail " + e.toString());
	    	
	    } finally {
			out.flush();
			out.close();
			if (!completed) {
				outputFile.delete();
			}
	    }
    }

}
