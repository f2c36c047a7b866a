/*
 * Members keep insertion order; fastjson's default JSONObject is unordered (HashMap).
 */
package com.alibaba.fastjson;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in (see {@link JSON}): a JSON object as a map of its members, keeping their order.
 */
public class JSONObject extends JSON implements Map<String, Object> {
	private final Map<String, Object> map = JSON.newMap();

	public JSONObject() {
	}

	public String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : (String) JSON.convert(value, String.class);
	}

	/**
	 * Here and in getJSONArray, a String or plain Map value throws ClassCastException; fastjson
	 * converts it.
	 */
	public JSONObject getJSONObject(String key) {
		return (JSONObject) map.get(key);
	}

	public JSONArray getJSONArray(String key) {
		return (JSONArray) map.get(key);
	}

	public <T> T toJavaObject(Class<T> clazz) {
		return clazz.cast(JSON.convert(this, clazz));
	}

	public int size() { return map.size(); }
	public boolean isEmpty() { return map.isEmpty(); }
	public boolean containsKey(Object key) { return map.containsKey(key); }
	public boolean containsValue(Object value) { return map.containsValue(value); }
	public Object get(Object key) { return map.get(key); }
	public Object put(String key, Object value) { return map.put(key, value); }
	public Object remove(Object key) { return map.remove(key); }
	public void putAll(Map<? extends String, ? extends Object> m) { map.putAll(m); }
	public void clear() { map.clear(); }
	public Set<String> keySet() { return map.keySet(); }
	public Collection<Object> values() { return map.values(); }
	public Set<Map.Entry<String, Object>> entrySet() { return map.entrySet(); }
	@Override public boolean equals(Object o) { return map.equals(o); }
	@Override public int hashCode() { return map.hashCode(); }
}
