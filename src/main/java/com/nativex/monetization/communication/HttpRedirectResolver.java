package com.nativex.monetization.communication;

import android.net.Uri;
import android.os.AsyncTask;

import com.nativex.common.Log;
import com.nativex.common.OnTaskCompletedListener;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Follows Location headers with HEAD requests, one hop at a time, and reports the last URI
 * reached.
 */
public class HttpRedirectResolver extends AsyncTask<Uri, Integer, Uri> {

	public static final String RTSP_PROTOCOL = "rtsp";
	public static final int RTSP_PORT = 554;
	public static final String USER_AGENT_HEADER = "User-Agent";
	public static final String LOCATION_HEADER = "location";
	
	/**
	 * When set, every new resolver uses this client instead of creating its own.
	 */
	private static HttpClient testClient;
	
	private final HttpClient client;
	private OnTaskCompletedListener taskCompletedListener = null;
	private final String userAgent;
	
	public HttpRedirectResolver(OnTaskCompletedListener listener) {
		this(null, listener);
	}
	
	public HttpRedirectResolver(String userAgent, OnTaskCompletedListener listener) {
		this.userAgent = userAgent;
		this.taskCompletedListener = listener;
		
		if (testClient != null) {
			client = testClient;
		} else {
			client = new DefaultHttpClient();
		}
		
		// Registered on each construction, so a shared client gets the rtsp scheme again each
		// time.
		Scheme scheme = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(), RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(scheme);		
	}
	
	/**
	 * Returns null for rtsp URIs or when no Location header is present, which ends the hop loop.
	 */
	private Uri getRedirectLocation(Uri uri) throws URISyntaxException, IOException {
		
		// Check if the scheme is rtsp://
		if (uri.getScheme().equals(RTSP_PROTOCOL)) {
			return null;
		}
		// Else this is HTTP, dealt with below
		
		HttpHead httpHead = new HttpHead(uri.toString());
		if (userAgent != null) {
			httpHead.setHeader(USER_AGENT_HEADER, userAgent);
		}
		
		// Do not follow redirects
		HttpClientParams.setRedirecting(httpHead.getParams(), false);
		
		// Redirects are turned off so each hop's Location is seen here; any status that carries
		// the header counts as a hop.
		HttpResponse response = client.execute(httpHead);
		Header locHeader = response.getFirstHeader(LOCATION_HEADER);
			
		if (locHeader != null) {
			// A relative location is taken from the address that gave it.
			return Uri.parse(new URI(uri.toString()).resolve(new URI(locHeader.getValue())).toString());
		} else {
			return null;
		}
	}
	
	@Override
	protected Uri doInBackground(Uri... urls) {
		
		if (urls.length == 0) {
			return null;
		} else if (urls.length > 1) {
			// Exactly one URI per task; none gives null.
			throw new IllegalStateException("only one uri can be processed at a time");
		}
		
		Uri tempUri = urls[0];
		Uri resultUri = tempUri;     // set the default return value to this starting url
		
		Set<Uri> visited = new HashSet<Uri>();
		// Exits when a hop yields no location or one already reached, on cancellation, or on an
		// exception; each pass rechecks cancellation.
		while (tempUri != null && visited.add(tempUri)) {
			
			if (isCancelled()) {
				return null;
			}
			
			try {
				tempUri = getRedirectLocation(tempUri);  // this may throw a generic Exception
				if (tempUri != null) {
					resultUri = tempUri;
				}
			} catch (Exception e) {
				Log.w("COould not get redirect for uri: " + tempUri, e);
				// tempUri still equals resultUri at this point, so the last location reached is
				// returned.
				return tempUri;   // still return the last known uri if the redirect fails
			}
		}
		
		// A cancel during the final hop yields null, which the listener receives as null.
		if (isCancelled()) {
			return null;
		}
		
		return resultUri;
	}

	@Override
	protected void onPostExecute(Uri resultUri) {
		try {
			if (taskCompletedListener != null) {
				if (resultUri == null) {
					taskCompletedListener.onTaskCompleted(null);
				} else {
					taskCompletedListener.onTaskCompleted(resultUri.toString());
				}
			}
		} catch (Exception e) {
			// errors thrown by the listener are ignored
		}
		// The resolver's own client is done with; a shared test client is left open.
		if (client != testClient) {
			client.getConnectionManager().shutdown();
		}
		super.onPostExecute(resultUri);
	}
}
