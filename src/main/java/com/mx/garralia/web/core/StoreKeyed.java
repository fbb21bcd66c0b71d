/*
 * Lets an object carry a string key that callers get and set.
 */
package com.mx.garralia.web.core;

public interface StoreKeyed {
	String getStoreKey();

	void setStoreKey(String key);
}
