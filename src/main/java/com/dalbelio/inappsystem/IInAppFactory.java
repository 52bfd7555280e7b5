/*
 * Builds an IInApp backend from a map of named parameters.
 */
package com.dalbelio.inappsystem;

import java.util.HashMap;

public interface IInAppFactory {
	public IInApp createImpl(HashMap<String, Object> params);
}
