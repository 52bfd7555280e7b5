/*
 * Each public call builds its own JSON body, and post adds the shared client fields kept by the
 * setters and by init before sending. The serialized bytes are signed, POSTed and read back into a
 * ServerResponse, which the typed responses wrap. sdk_version is set only by init, and the device
 * fields by init or setDeviceInfo, so earlier requests carry null there. Each request opens and
 * disconnects its own HttpURLConnection, so the client fields are the only state that calls share.
 */
package com.belriza.api;

import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP to the ad server. Every request is a POST of a JSON object that carries the
 * client fields (token, bundle, device, connectivity) next to its own; the body is signed with the
 * secret key in the X-Voxel-Signature header. The base URL comes only from the system property
 * "voxel.api_url"; without it no server is called and every request fails.
 */
public class ApiClient {
	private static final String TAG = ApiClient.class.getSimpleName();
	/**
	 * Milliseconds, applied separately to connecting and to reading, so one request can wait well
	 * beyond 15 seconds in total.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Copied into every body by addClientFields on each post, so a setter affects all later
	 * requests and none already sent.
	 */
	private String token;
	private String secretKey;
	private String bundleId;
	private String connectivity;
	private String sdkVersion;
	private DeviceInfo deviceInfo;

	/**
	 * The server base URL, always ending with a slash; null when no server is set.
	 */
	public static String getBaseURL() {
		// Read on every call, so a changed property applies to the next request; a value "x/api"
		// becomes "x/api/" so post can append paths such as "session/metrics" directly.
		String base = System.getProperty("voxel.api_url");
		if (base == null) {
			return null;
		}
		return base.endsWith("/") ? base : base + "/";
	}

	/**
	 * Datacenters keep the caller's order in the JSON array; a JSONException is rethrown as
	 * IOException so callers handle a single failure type.
	 */
	public CreateSessionResponse createSession(long campaignId, List<String> bestDatacenters, int minLatency,
			DeviceInfo.Orientation orientation) throws IOException {
		JSONObject params = new JSONObject();
		try {
			params.put("campaign_id", campaignId);
			params.put("datacenters", new JSONArray(bestDatacenters));
			params.put("min_latency", minLatency);
			// An English locale keeps lowercasing free of device rules such as Turkish dotless i,
			// so LANDSCAPE always becomes "landscape".
			params.put("orientation", orientation.toString().toLowerCase(Locale.ENGLISH));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return new CreateSessionResponse(post("session", params));
	}

	public InitResponse init(DeviceInfo device, String sdkVersion, DeviceInfo.Orientation orientation) throws IOException {
		// Stored before posting so this request already carries the device and version; they stay
		// set even if the post throws.
		this.deviceInfo = device;
		this.sdkVersion = sdkVersion;
		JSONObject params = new JSONObject();
		try {
			params.put("orientation", orientation.toString().toLowerCase(Locale.ENGLISH));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return new InitResponse(post("init", params));
	}

	public void latencyComplete(boolean connectable, Map<String, Integer> dcAverageMs) throws IOException {
		JSONObject params = new JSONObject();
		try {
			params.put("connectable", connectable);
			// Each datacenter name maps to its average milliseconds; the server's reply is not
			// read, only a transport failure surfaces as IOException.
			params.put("latencies", new JSONObject(dcAverageMs));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		post("latency", params);
	}

	/**
	 * Events are fire-and-forget, so a failure is only logged.
	 */
	public void reportEvent(Map<String, Object> event) {
		try {
			post("event", new JSONObject(event));
		} catch (IOException e) {
			// Only IOException is caught here, and the log names the event by the map's "event"
			// entry, which may be null.
			Log.w(TAG, "Could not report event " + event.get("event"));
		}
	}

	/**
	 * Returns the campaign the server chose, or null when it answered with an error.
	 */
	public CampaignInfo requestAd(Map<String, Object> params) throws IOException {
		ServerResponse response = post("ad", new JSONObject(params));
		// A reply that is not a success gives null instead of throwing; only transport failure
		// throws.
		return response.isSuccess() ? new CampaignInfo(response.getData()) : null;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public void setConnectivity(String connectivity) {
		this.connectivity = connectivity;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void updateSessionMetrics(long sessionId, String sessionToken, boolean complete, Map<String, Object> stats)
			throws IOException {
		JSONObject params = new JSONObject();
		try {
			params.put("session_id", sessionId);
			params.put("session_token", sessionToken);
			params.put("complete", complete);
			// stats is iterated while being copied; holding the map's own lock keeps concurrent
			// puts out, and VoxelAppView appends its event list under this same lock.
			synchronized (stats) {
				params.put("stats", new JSONObject(stats));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		post("session/metrics", params);
	}

	/**
	 * Changes the caller's object in place and runs last, so a caller key named like a client
	 * field, such as "token", is replaced.
	 */
	private void addClientFields(JSONObject params) throws JSONException {
		params.put("token", token);
		params.put("bundle_id", bundleId);
		params.put("sdk_version", sdkVersion);
		params.put("connectivity", connectivity);
		params.put("store", Config.getStore());
		// Without device info the device keys are left out entirely rather than sent empty.
		if (deviceInfo != null) {
			params.put("device_id", deviceInfo.getDeviceId());
			params.put("device_id_type", deviceInfo.getDeviceIdType());
			params.put("platform", deviceInfo.getPlatform());
			params.put("platform_version", deviceInfo.getPlatformVersion());
			params.put("manufacturer", deviceInfo.getManufacturer());
			params.put("model", deviceInfo.getModel());
			params.put("device_name", deviceInfo.getName());
			params.put("locale", deviceInfo.getLocale());
			params.put("screen_width", deviceInfo.getScreenWidth());
			params.put("screen_height", deviceInfo.getScreenHeight());
			params.put("form_factor", deviceInfo.getFormFactor().getServerValue());
		}
	}

	/**
	 * Hex HMAC-SHA256 of the exact bytes sent; a missing key or crypto failure gives null, and
	 * post then sends no signature header.
	 */
	private String sign(byte[] body) {
		if (secretKey == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(body)) {
				// The 0xff mask turns a negative byte into 0..255 and %02x pads it, so -1 becomes
				// "ff" and 10 becomes "0a"; 32 MAC bytes give 64 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException | IOException e) {
			return null;
		}
	}

	/**
	 * Posts params to the path and wraps the status and JSON body (null when the body is not a
	 * JSON object). A transport failure throws.
	 */
	private ServerResponse post(String path, JSONObject params) throws IOException {
		byte[] body;
		try {
			addClientFields(params);
			// Serialized once, so the bytes signed and the bytes written are identical.
			body = params.toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		String base = getBaseURL();
		if (base == null) {
			throw new IOException("No server set (voxel.api_url)");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			// Headers must be set before getOutputStream connects, so signing comes before the
			// body is opened.
			String signature = sign(body);
			if (signature != null) {
				conn.setRequestProperty("X-Voxel-Signature", signature);
			}
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			// For status 400 and above the body comes from the error stream, which can be null
			// when the server sent none.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			JSONObject data = null;
			if (in != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try {
					byte[] chunk = new byte[4096];
					int n;
					while ((n = in.read(chunk)) != -1) {
						buffer.write(chunk, 0, n);
					}
				} finally {
					in.close();
				}
				try {
					// An empty or non-JSON reply leaves data null but still returns the status.
					data = new JSONObject(buffer.toString("UTF-8"));
				} catch (JSONException e) {
					Log.w(TAG, "Reply to " + path + " is not JSON");
				}
			}
			return new ServerResponse(status, data);
		} finally {
			// Runs on every path, including a throw from writing or reading.
			conn.disconnect();
		}
	}
}
