package com.nativex.advertiser;

import com.nativex.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * A Simple Class to manage the sending of HTTP Post and other HTTP Requests.
 */
public class HttpConnectionManager {

	
	/**
	 * Sends the given post request and returns an HttpResponse
	 * 
	 * @param connMgr ClientConnectionManager
	 * @param postRequest HttpPost request to execute
 	 * @return HttpResponse result of the post request
 	 * @throws ClientProtocolException if protocol is not supported
	 * @throws IOException if an I/O error occurs
	 */
	private HttpResponse executePost(
			ClientConnectionManager connMgr,
			HttpPost postRequest)
			throws ClientProtocolException, IOException {
		// The first client is built only for its default HTTP parameters. The second client uses
		// those parameters together with the given connection manager.
		DefaultHttpClient dHttpClient = new DefaultHttpClient();
		DefaultHttpClient httpClient = new DefaultHttpClient(connMgr,
				dHttpClient.getParams());
		return httpClient.execute(postRequest);

	}
	
	
	/**
	 * Builds a connection manager supporting http and https
	 * @return ClientConnectionManager
	 * @throws SSLException if the KeyStore or the SocketFactory cannot be created
	 */
	private ClientConnectionManager getConnectionManager() throws SSLException {
		
		KeyStore trustStore = getDefaultKeyStore();
		// A null store means getDefaultKeyStore already logged the cause. It is rethrown here as
		// SSLException, so callers handle a single checked type.
		if(trustStore == null){
			throw new SSLException("Unable to access valid KeyStore. Aborting request.");
		}
		
		SSLSocketFactory sf = getSSLSocketFactory(trustStore);
		// getSSLSocketFactory signals failure with null rather than an exception.
		if(sf == null){
			throw new SSLException("Unable to initialize SocketFactory.  Aborting request.");
		}
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SchemeRegistry registry = new SchemeRegistry();
		DefaultHttpClient dHttpClient = new DefaultHttpClient();
		sf.setHostnameVerifier(hostnameVerifier);
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// Only http on port 80 and https on port 443 are registered, and https goes through sf.
		registry.register(new Scheme("https", sf, 443));

		// A new single-connection manager is built for every request, so no connection is shared
		// between calls.
		SingleClientConnManager mgr = new SingleClientConnManager(dHttpClient
				.getParams(), registry);
		// This sets the process-wide default for every HttpsURLConnection, not only for
		// connections from this manager.
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		return mgr;
	}

	private KeyStore getDefaultKeyStore() {
		KeyStore trustStore = null;
		try {
			trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			// Loading from a null stream with a null password gives an empty but initialized
			// store. Without a load call, the KeyStore cannot be used.
			trustStore.load(null, null);
		} catch (Exception e) {
			Log.e("Exception caught: " + e, e);
		}
		return trustStore;
	}

	/**
	 * Reads the body of the response object.
	 * 
	 * @param response HttpResponse
	 * @return StringBuilder holding the response body
	 * @throws IllegalStateException An illegal state exception
	 * @throws IOException if an I/O error occurs
	 */
	private StringBuilder getResponseAsString(HttpResponse response) throws IllegalStateException, IOException 
	{
		InputStream instream = null;
		instream = response.getEntity().getContent();
		// The request asks for gzip, so the body is unwrapped when the server reports that it used it.
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}
		final StringBuilder responseBody = new StringBuilder();
		final Reader reader = new InputStreamReader(instream, "UTF-8");
		final char[] buffer = new char[512];
		int count = 0;
		// Reads in 512-character chunks until read returns -1 at end of stream, or 0.
		while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
			responseBody.append(buffer, 0, count);
			
		}
		return responseBody;
	}

	/**
	 * Returns an SSLSocketFactory for use with web connections over SSL
	 * 
	 * @param trustStore KeyStore An instance of a java.security.KeyStore object
	 * @return SSLSocketFactory, or null if it cannot be created
	 */
	private SSLSocketFactory getSSLSocketFactory(KeyStore trustStore) {
		SSLSocketFactory sf = null;
		try {
			// Any failure is logged and returned as null.
			sf = SSLSocketFactory.getSocketFactory();
		} catch (Exception e) {
			Log.e("Exception caught: " + e, e);
		}
		return sf;
	}

	/**
	 * Configures the HTTP POST Request
	 * @param url The HTTP URL
	 * @param content The JSON request body
	 * @return HttpPost
	 */
	private HttpPost populatePost(String url, String content) {

		HttpPost postObject = new HttpPost(url);
		StringEntity requestEntity = null;
		try {
			requestEntity = new StringEntity(content, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			Log.e("Exception caught: " + e, e);
		}
		// If the encoding is unsupported, the post is returned with no headers and no body.
		if (requestEntity != null) 
		{
			postObject.setHeader("Content-Type", "application/json");
			postObject.setHeader("Accept", "application/json");
			postObject.setHeader("Accept-Encoding", "gzip");
			postObject.setEntity(requestEntity);
		}
		
		return postObject;
	}

	/**
	 * Performs the actual Network call.
	 * 
	 * @param url the URL to access
	 * @param content the JSON serialized data
	 * @return a String of the data object result
	 * @throws ClientProtocolException If the HTTP Protocol is unsupported
	 * @throws IOException if an I/O exception occurs
	 * @throws SSLException exception thrown if SSL Errors occur
	 */
	public String executeServerRequest(String url, String content) throws ClientProtocolException, IOException, SSLException 
	{
		// The connection manager is built first, so SSL setup failures throw before any request is
		// made. The body is read before the status line is logged.
		final ClientConnectionManager connManager = getConnectionManager();
		try {
			final HttpPost postObject = populatePost(url, content);
			final HttpResponse response = executePost(connManager, postObject);
			final StringBuilder responseEntityContent = getResponseAsString(response);
			Log.i("==============Result==============");
			Log.i("Response is: " + response.getStatusLine().toString());
			Log.i("Response is: " + responseEntityContent.toString());
			return responseEntityContent.toString();
		} finally {
			// The manager serves this request alone; shutting it down closes its connection.
			connManager.shutdown();
		}
	}
	
	/**
	 * Create the HttpClient
	 * @return HttpClient, or null if it cannot be created
	 */
	public HttpClient getHttpClient() 
	{
		HttpClient httpClient = null;
		final DefaultHttpClient dHttpClient = new DefaultHttpClient();
		try 
		{
			// Here an SSL setup failure is only logged, and null is returned, so callers must
			// check for null.
			ClientConnectionManager connMgr = getConnectionManager();
			httpClient = new DefaultHttpClient(connMgr, dHttpClient.getParams());
			Log.d("HttpConnectionManager: HttpClient created");
		}
		catch(SSLException e)
		{
			Log.e("HttpConnectionManager: cannot create HttpClient", e);
		}
		return httpClient;
	}
}
