/*
 * Static helpers for HTTP calls. get and post run asynchronously on one shared AsyncHttpClient,
 * take paths relative to the configured base URL, and report through the handler passed in.
 * getSynchronous takes a full URL, blocks the calling thread and returns the response body as
 * text.
 */
package pt.beware.surveys.misc;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import pt.beware.surveys.utils.SurveysManager;

public class BewareConnect {

	private static String baseURL;
	/**
	 * One client for the whole process, so settings made on it, such as the redirect flag in get,
	 * apply to every later request.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static SyncHttpClient sclient = new SyncHttpClient();
	  
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		
		// Set again on every call; it allows redirects that revisit a URL already seen.
		client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
		
		client.get(getAbsoluteUrl(url), params, responseHandler);
	  
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}
	
	private static String getAbsoluteUrl(String relativeUrl) {
	    // Plain concatenation, so the slashes must line up: a base ending in "/" plus "list" gives
	    // one slash, while a base ending in "/" plus "/list" gives "//".
	    return SurveysManager.getConfig().getBaseURL() + relativeUrl;
	}
	
	/**
	 * Builds a fresh client each call, with 10-second connect and read timeouts. Any failure
	 * returns null, including a bad URI, a timeout, or a status of 300 or more, since
	 * BasicResponseHandler throws on those. Callers cannot tell these cases apart.
	 */
	public static String getSynchronous(String url) {
		try {
	        HttpGet request = new HttpGet();
	        BasicHttpParams httpParameters = new BasicHttpParams();

	        // Set the timeout in milliseconds until a connection is established.
	        // The default value is zero, that means the timeout is not used.
	        int timeoutConnection = 10000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT)
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 10000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        // A system property, so turning off keep-alive here affects other HTTP code in the
	        // same process too.
	        System.setProperty("http.keepAlive", "false");

	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        
	        request.setURI(new URI(url));
	        
	        HttpResponse response = httpClient.execute(request);
	        
	        return new BasicResponseHandler().handleResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
	        return null;
		}
	}
  
}
