/*
 * Posts a debug file to a server over HTTP and returns the server's reply as text. Also derives a
 * base URL by cutting a URL at its last slash.
 */
package com.milalia.eptt.android.common;

import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealPerfMon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RealPerfMonObserver implements RealPerfMon.Observer {
	
    private final String TAG = "RPMO";
	
	/**
	 * Sends the file as a text/plain POST body and collects the response body. On a protocol or
	 * I/O failure it logs and returns whatever response bytes were gathered, possibly an empty
	 * string.
	 */
	public String upload(String baseUrl, File debugFile)
	{
		Debugger.i(TAG, "Upload: baseUrl: " + baseUrl + ", debugFile: " + debugFile);

		String responseText = "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		try {        
		    HttpClient httpclient = new DefaultHttpClient();      
		    try {
		    HttpPost httppost = new HttpPost(baseUrl);
		    httppost.setEntity(new FileEntity(debugFile, "text/plain"));
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    InputStream is = entity.getContent();
		    try {
		    byte[] buffer = new byte[1000];
		    int read = 0;
		    while ((read = is.read(buffer)) > 0) {
		    	bytes.write(buffer, 0, read);
		    }
		    } finally {
		    	is.close();
		    }
		    } finally {
		    	// Shutting down the connection manager releases the client's connections on every
		    	// path, including failures.
		    	httpclient.getConnectionManager().shutdown();
		    }
		} catch (ClientProtocolException e) {    
		    Debugger.w(TAG, "Fail upload: ClientProtocolException: " + e);
		} catch (IOException e) {
		    Debugger.w(TAG, "Fail upload: IOException: " + e);
		} finally {
		    responseText = bytes.toString();
		}
		
		return responseText;
	}
	
	public String stripServerUrl(String urlIn)
	{
		int lastSlash = urlIn.lastIndexOf('/');
		if (lastSlash == -1) {
			lastSlash = urlIn.length();
		}
		
		return urlIn.substring(0, lastSlash);
	}
}
