// Stand-in for the Facebook SDK's graph request. The Graph API is a sign-in service that is not
// rebuilt: the request is answered in-process from what it asks (graph path, parameters, session).
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters == null ? new Bundle() : parameters;
		mMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	Callback getCallback() {
		return mCallback;
	}

	/** Answers the request the way the Graph API would for a signed-in local user. */
	Response execute() {
		try {
			if (mSession == null || !mSession.isOpened()) {
				return error(190, "An active access token must be used");
			}
			String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
			JSONObject body = new JSONObject();
			if (mMethod == HttpMethod.POST) {
				if (!path.equals("me/feed")) {
					return error(100, "Unsupported post request: " + mGraphPath);
				}
				body.put("id", mSession.getUserId() + "_" + Math.abs(mParameters.toString().hashCode()));
			} else if (path.equals("me")) {
				body.put("id", mSession.getUserId());
				body.put("name", "Local User");
			} else if (path.startsWith("me/likes/")) {
				JSONArray data = new JSONArray();
				String page = path.substring("me/likes/".length());
				if (Session.isLiked(page)) {
					data.put(new JSONObject().put("id", page));
				}
				body.put("data", data);
			} else {
				// Any other path is an object (a page or a link) looked up by its id or URL.
				body.put("id", objectId(path));
			}
			return new Response(new GraphObject(body), null);
		} catch (JSONException e) {
			return error(1, e.getMessage());
		}
	}

	/** The id of the object (a page or a link) at a graph path. */
	static String objectId(String path) {
		path = path.startsWith("/") ? path.substring(1) : path;
		return path.matches("[0-9]+") ? path : Integer.toString(Math.abs(path.hashCode()));
	}

	private static Response error(int code, String message) {
		try {
			return new Response(null, new FacebookRequestError(new JSONObject().put("error",
					new JSONObject().put("code", code).put("message", message))));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
