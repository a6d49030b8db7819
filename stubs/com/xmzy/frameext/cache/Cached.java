/*
 * Stand-in for the outside web framework (com.xmzy): a shared key/value cache.
 */
package com.xmzy.frameext.cache;

public interface Cached {
	Object get(String key);

	void put(String key, Object value);

	void delete(String key);
}
