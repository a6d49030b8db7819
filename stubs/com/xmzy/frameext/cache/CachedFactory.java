/*
 * Stand-in for the outside web framework (com.xmzy): hands out the one in-memory cache.
 */
package com.xmzy.frameext.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CachedFactory {

	private static final Cached CACHED = new Cached() {
		private final ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();

		public Object get(String key) {
			return map.get(key);
		}

		public void put(String key, Object value) {
			map.put(key, value);
		}

		public void delete(String key) {
			map.remove(key);
		}
	};

	public static Cached getCached() {
		return CACHED;
	}
}
