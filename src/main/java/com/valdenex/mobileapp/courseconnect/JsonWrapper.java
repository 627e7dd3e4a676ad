package com.valdenex.mobileapp.courseconnect;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class JsonWrapper: Class that works with data.
 * 
 * 
 *  It bears the responsibility of making the HTTP POST requests from the extras of the Intents
 *  and broadcasting the responses back in new Intents.
 * 
 */

public class JsonWrapper extends IntentService {

	/**
	 * The system property "courseconnect.portal" overrides the default endpoint.
	 */
	private String url = System.getProperty("courseconnect.portal", "https://study-portal.example/api.php");
	private String action = "";
	private String userId = "";
	private JSONObject data;

	private Bundle mBundle;
	
	@SuppressWarnings("unused")
	private static final String TAG = "JsonWrapper";
	private String userToken = "";
	
	
	/**
	 * The name is used for the worker thread.
	 */
	public JsonWrapper() {
		//	Pass into the super an Intent Service class constructor string
		super("CourseContent");
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService handles one intent at a time on its worker thread, so these fields hold
		// only the current request.
		mBundle = intent.getExtras();
		
		//	Grab the appropriate extras from the Intent...
		try 
		{
			action = mBundle.getString("do");
			// If "with" is not valid JSON, the throw skips the remaining reads. data, userId and
			// userToken then keep the previous request's values.
			data = new JSONObject(mBundle.getString("with"));
			userId = mBundle.getString("for");
			userToken = mBundle.getString("token");
		} catch (JSONException e) 
		{
			
			e.printStackTrace();
		}
		
		// The token is left out of the log
		Log.d(TAG, "do=" + action + ", for=" + userId + ", with=" + data);
		
		// postData does the actual network request
		String resultData = postData();

		Log.d(TAG, "data returned from server: " + resultData);
		
	}
	
	
	/*
	 * postData() builds and then sends the HTTP POST to the server address,
	 * broadcasts the parsed JSON response and returns the raw response text.
	 *  
	 *  @return the response text, or null if the request failed.
	 *  
	 */
	public String postData() {
		 
		// This stays null if the request fails before the body is read.
		String resultString = null;
		JSONObject resultData = null;
		 // Create a new HttpClient and Post Header

		  try 
		  {
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(this.url);
		
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			    
			    // These form fields mirror the intent extras one to one.
			    nameValuePairs.add(new BasicNameValuePair("do", action));
			    nameValuePairs.add(new BasicNameValuePair("for", userId));
			    nameValuePairs.add(new BasicNameValuePair("with", data.toString()));
			    nameValuePairs.add(new BasicNameValuePair("token", userToken));
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    long t = System.currentTimeMillis();
			    
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    
			    HttpEntity entity = response.getEntity();
	            InputStream instream = entity.getContent();
	            						
				Log.i(TAG, "HTTPResponse received in [" + (System.currentTimeMillis()-t) + "ms]");
		        Log.d(TAG, "HTTPResponse: " + response.toString());
		        resultString = convertStreamToString(instream);
				instream.close();

			    try 
			    {
			    	// Only a body that parses as a JSON object is broadcast. Otherwise the
			    	// activity receives nothing and keeps its last response.
			    	resultData = new JSONObject(resultString);
					Log.d(TAG, resultData.toString());
				
			    }catch (JSONException e) 
			    {
			    	
						e.printStackTrace();
				}
			    
			    if (resultData != null)
			    {
			    	//	Create the response broadcast Intent
			    	Intent intent = new Intent();
			    	// Must equal the filter CourseConnectActivity registers, or the response is
			    	// never received.
			    	intent.setAction(CourseConnectActivity.ResponseReceiver.ACTION_RESP);
			    	//	ADD The DataBundle to the Intent
			    	intent.putExtra("result_data", resultData.toString());
			    	// The local broadcast is delivered only inside this app's process.
			    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			    }
				
			    
			    
		  } catch (UnsupportedEncodingException e1) 
			{
			  			e1.printStackTrace();
			  			
			  		} catch (ClientProtocolException e2) 
			  		{
			  			e2.printStackTrace();
			  		} catch (IOException e3) 
			  		{
			  			e3.printStackTrace();
			  		}
		  return resultString;
		 }
	
	private static String convertStreamToString(InputStream is) 
	{ 
    	
		// readLine drops line endings and each line is re-appended with "\n", so "a\r\nb" becomes
		// "a\nb\n". A read error returns whatever text was read before it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try 
		{
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
        	
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
		} finally
		{
			try 
			{
				is.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
    }
	
	
	
}
