/*
 * A variant of the map-based result callback that can be used where a Serializable is required.
 */
package com.dalbelio.inappsystem;

import java.io.Serializable;
import java.util.HashMap;

public interface InAppCallbackExternalSystem extends Serializable{
	public void callback(HashMap<String, Object> res);
}
