/*
 * Hosts a WebView that shows the bundled page main.html, with JavaScript, zoom and file and
 * content access turned on. The WebViewClient decides where each navigation goes. Pages under
 * /android_asset/ load inside the WebView. Links with another scheme, such as https, go to an
 * external app through ACTION_VIEW. Every other URL is blocked. isBundledAsset is the check that
 * separates the first case from the rest.
 */
package pt.beware.buscore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.beware.buscore.utils.Utils;

public class WebViewActivity extends BasicActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
        WebView webView = (WebView)findViewById(R.id.webview);
        WebSettings settings=webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Lets scripts in the local file page read other file URLs.
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(true);
        webView.loadUrl("file:///android_asset/main.html");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Utils.print("onPageStarted");
            };
            
            public boolean shouldOverrideUrlLoading(WebView view, String url){
            	Utils.print("shouldOverrideUrlLoading");
              
            	// Returning false lets the WebView load the asset itself.
            	if (isBundledAsset(url))
            		return false;
            	
            	Uri uri = url == null ? null : Uri.parse(url);
            	// Only URLs that have a scheme other than file or content are handed to another
            	// app. File or content URLs outside the assets, and URLs with no scheme, are
            	// simply dropped. Returning true cancels the in-WebView load in every one of these
            	// cases.
            	if (uri != null && uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())
            			&& !"content".equalsIgnoreCase(uri.getScheme())) {
            		try {
            			startActivity(new Intent(Intent.ACTION_VIEW, uri));
            		} catch (ActivityNotFoundException e) {
            			// With no app able to handle the URL, the failure is only logged and the
            			// current page stays.
            			Utils.print("No activity to open " + url);
            		}
            	}
            	return true;
            }
                
           public void onPageFinished(WebView view, String url) {
        	    Utils.print("onPageFinished");
           }
       });
	}
	
	private static boolean isBundledAsset(String url) {
		if (url == null)
			return false;
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		return "file".equalsIgnoreCase(uri.getScheme())
				&& (uri.getAuthority() == null || uri.getAuthority().isEmpty())
				&& path != null && path.startsWith("/android_asset/") && !path.contains("..");
	}
}
