/*
 * Runs one HTTP GET on its own thread and can stream the reply into a SAX handler that a subclass
 * installs. initParser builds the reader, the request and a client with 20-second connect and read
 * timeouts. executeRequest then sends the request and parses the body. initParser must run before
 * executeRequest, and setParser before it if the body should be parsed. sendMessage reports a tag
 * and a success flag to the Android Handler set by setHandler.
 */
package pt.beware.surveys.online;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URI;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WSBase extends Thread {

	protected HttpClient client;
	protected HttpGet request;

	private SAXParser sp;
	private SAXParserFactory spf;
	protected XMLReader xr;
	private Handler handler;
	private DefaultHandler parser = null;

	protected void setHandler(Handler h) {
		handler = h;
	}

	protected Handler getHandler() {
		return handler;
	}

	protected void setParser(DefaultHandler p) {
		parser = p;
	}

	protected DefaultHandler getParser() {
		return parser;
	}

	/**
	 * Any failure here, including a malformed URL, is printed and not thrown, so the caller cannot
	 * tell whether the request is ready.
	 */
	protected void initParser(String url) {
		try {
			spf = SAXParserFactory.newInstance();
			// Not every SAX implementation supports these features, so a refusal is ignored and
			// parsing goes on with the defaults.
			try {
				// Do not resolve external entities in server responses
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser does not support these features
			}
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			request = new HttpGet();

			BasicHttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			client = new DefaultHttpClient(httpParameters);
			request.setURI(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If no parser is set, the request is still sent but the response body is never read.
	 */
	protected void executeRequest() throws Exception {
		HttpResponse response = client.execute(request);
		if(getParser() != null){
			xr.setContentHandler(getParser());
			xr.parse(new InputSource(response.getEntity().getContent()));			
		}
	}
	
	/**
	 * Does nothing here; each subclass supplies its own request flow.
	 */
	@Override
	public void run() {
	}

	/**
	 * Needs setHandler to have been called first. The receiver reads the Bundle keys "tag" and
	 * "valid".
	 */
	protected void sendMessage(String type, boolean valid) {
		Message m = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("tag", type);
		data.putBoolean("valid", valid);
		m.setData(data);
		handler.sendMessage(m);
	}
}
