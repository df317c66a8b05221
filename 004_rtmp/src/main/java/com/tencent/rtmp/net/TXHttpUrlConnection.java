/*
 * Runs HTTP requests on background threads and hands each result string to native code through
 * dataCallback. request() fetches mUrl with GET and passes the response text with code 0.
 * uploadLogFile() POSTs a file's raw bytes, with the stream URL and SDK version added as query
 * parameters, and passes the response text with 0, or with -1 when it is empty. mUrl and mTimeout
 * are read on the worker thread, so set them before calling request().
 */
package com.tencent.rtmp.net;

import android.util.Log;

import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.TXLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class TXHttpUrlConnection
{
	private static final String TAG = "TXHttpUrlConnection";
	
	/*
	 * 设置超时时间
	 * 
	 * 单位为秒 
	 * 
	 * 超时时间大于0才有效，默认为0。
	 */
	public int mTimeout = 0;
	
	public String mMethord = "GET";
	
	/*
	 * 设置请求地址
	 */
	public String mUrl = null;

	private long nativeHandle;
	private Thread mThread = null;

	/**
	 * Returns at once; the result arrives through dataCallback on a new thread. A failed fetch
	 * delivers an empty string, still with code 0.
	 */
	public void request()
	{
		mThread = new Thread()
		{
			@Override
			public final void run()
			{
				String responseString = getOutputFromUrl(mUrl);
				Log.d(TAG, responseString);
				dataCallback(responseString, 0);
			}
		};
		
		mThread.start();
	}
	
	/**
	 * readLine strips line terminators and the lines are joined directly, so a body of "a\nb"
	 * becomes "ab". An IOException while reading returns whatever was read before it.
	 */
	private String getOutputFromUrl(String url)
	{
		StringBuffer stringBuffer = new StringBuffer("");  
		BufferedReader bufferedReader = null;
		  
		try
		{  
			// Null means the connection failed or the status was not 200; either way the caller
			// gets "".
			InputStream input = getHttpConnection(url);
			if(input == null)
			{
				return "";
			}
			
			bufferedReader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			
			while((line = bufferedReader.readLine())!= null)
			{  
				stringBuffer.append(line);  
			}  
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		return stringBuffer.toString();
	}
	
	@SuppressWarnings("resource")
	private InputStream getHttpConnection(String urlStr) throws IOException
	{
		InputStream inStream = null;
		// A malformed URL throws MalformedURLException, an IOException, which getOutputFromUrl
		// catches.
		URL url = new URL(urlStr);
		URLConnection urlConnection = url.openConnection();

		try
		{
			// A non-HTTP URL fails this cast, which is caught below and yields null.
			HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
			httpConnection.setRequestMethod("GET");
			if(mTimeout > 0)
			{
				// Seconds become milliseconds, so mTimeout 5 sets 5000 ms for both connect and
				// read. At 0 or below, the platform defaults stay.
				httpConnection.setConnectTimeout(mTimeout*1000);
				httpConnection.setReadTimeout(mTimeout*1000);
			}
			httpConnection.connect();

			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				inStream = httpConnection.getInputStream();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return inStream;
	}
	
	/**
	 * Implemented in the native library and called from the worker threads, never from the
	 * caller's thread.
	 */
	public native void dataCallback(String retCode, int bytesRead);
    
    public void uploadLogFile(final String path,final String urlStr,final String streamUrl)
    {
        Thread thread = new Thread(){
            
            @Override
            public final void run()
            {
				String responseString = internalUploadFile(path, urlStr, streamUrl);
				// An empty string covers both an exception and an empty response body, and both
				// report -1.
				dataCallback(responseString, responseString.isEmpty() ? -1 : 0);
            }
            
        };
        thread.start();
    }
    
    private String internalUploadFile(String path,String urlStr,String streamUrl){
    	String result = "";
    	
    	try {
			
			String sdkVersion = "0.0.0";
			int[] sdkVersions	= TXLivePusher.getSDKVersion();
			// Needs at least three entries: {1,2,3} gives "1.2.3", and anything shorter keeps
			// "0.0.0".
			if (sdkVersions != null && sdkVersions.length >= 3) {
				sdkVersion = String.format("%d.%d.%d", sdkVersions[0], sdkVersions[1], sdkVersions[2]);
			} else {
				TXLog.e(TAG, "TXRtmpApi.getSDKVersion failed");
			}
			
			// Only streamUrl is encoded, e.g. "a b" becomes "a+b"; urlStr is used as given.
			String url = urlStr + "?streamUrl=" + URLEncoder.encode(streamUrl, "utf-8") + "&platform=Android&sdkversion=" + sdkVersion;
			
			File file = new File(path);
			URL url2 = new URL(url);
			HttpURLConnection con = (HttpURLConnection)url2.openConnection();
	        con.setDoOutput(true);
	        con.setDoInput(true);
	        con.setConnectTimeout(5000);
	        con.setUseCaches(false);
	        con.setRequestMethod("POST");
	        con.setRequestProperty("Charsert","UTF-8");
	        con.setRequestProperty("Content-Type", "application/octet-stream;");
	        // For a missing file, length() is 0, and the FileInputStream below then throws, so the
	        // result is "".
	        con.setRequestProperty("Content-Length", String.valueOf(file.length()));        
	 
	        OutputStream out = new DataOutputStream(con.getOutputStream());
	        DataInputStream fd = new DataInputStream(
	                new FileInputStream(file));
	 
	        int bytes = 0;
	        byte[] bufferOut = new byte[1 * 1024];
	        while ((bytes = fd.read(bufferOut)) != -1) {
	            out.write(bufferOut, 0, bytes);
	        }
	        fd.close();
	        out.flush();
	        out.close();
	 		
	        // HttpURLConnection throws here for error statuses such as 404, which lands in the
	        // catch and returns "".
	        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) {
	            result = result + inputLine;
	        }
		} catch (Exception e) {
			TXLog.e(TAG, "uploadLogFile failed");
			e.printStackTrace();
		}
    	return result;
    }

}
