/*
 * Contract for a social network backend configured through createImpl from a parameter map.
 * connect and share report through a callback tagged with an event value, and the remaining
 * methods mirror Activity lifecycle calls.
 */
package com.dalbelio.socialnetwork;

import android.content.Intent;

import java.util.HashMap;

public interface ISocialNetwork {
    public void createImpl(HashMap<String,Object> mapParams);
	public void connect(long lEvent, ISocialNetworkCallback callback); 
	public boolean isConnect();
    public void disconnect();
    public void share(String sBody, long lEvent, ISocialNetworkCallback callback);
    public void onStart();
    public void onStop();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
