/*
 * Errors come out as JSONParseException or as bare ClassCastException from casts such as the one
 * in parseArray, where fastjson throws its own com.alibaba.fastjson.JSONException.
 */
package com.alibaba.fastjson;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Stand-in for the JSON library the code imports (outside code; only the members it calls).
 * Text is parsed by org.json and turned into {@link JSONObject} / {@link JSONArray} or into the
 * caller's bean type; objects are written back as JSON text from maps, collections, public
 * fields and getters.
 */
public abstract class JSON {

	public static Object parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			return wrap(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			throw new JSONParseException(e.getMessage());
		}
	}

	public static JSONObject parseObject(String text) {
		Object value = parse(text);
		if (value == null || value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONParseException("not a JSON object: " + text);
	}

	@SuppressWarnings("unchecked")
	public static <T> T parseObject(String text, Class<T> clazz) {
		return (T) convert(parse(text), clazz);
	}

	@SuppressWarnings("unchecked")
	public static <T> T parseObject(String text, TypeReference<T> type) {
		return (T) convert(parse(text), type.getType());
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> parseArray(String text, Class<T> clazz) {
		Object value = parse(text);
		if (value == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		for (Object item : (JSONArray) value) {
			list.add((T) convert(item, clazz));
		}
		return list;
	}

	public static String toJSONString(Object object) {
		StringBuilder out = new StringBuilder();
		write(out, object);
		return out.toString();
	}

	/** A map or bean as a JSONObject, a collection or array as a JSONArray, else the value. */
	public static Object toJSON(Object object) {
		if (object == null || object instanceof JSON) {
			return object;
		}
		if (object instanceof Map || object instanceof Collection || object.getClass().isArray()
				|| isBean(object)) {
			return parse(toJSONString(object));
		}
		return object;
	}

	public String toJSONString() {
		return toJSONString(this);
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	public static class JSONParseException extends RuntimeException {
		public JSONParseException(String message) {
			super(message);
		}
	}

	// ---- org.json values -> JSONObject / JSONArray

	private static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			org.json.JSONObject source = (org.json.JSONObject) value;
			JSONObject target = new JSONObject();
			for (Iterator<String> keys = source.keys(); keys.hasNext();) {
				String key = keys.next();
				target.put(key, wrap(source.opt(key)));
			}
			return target;
		}
		if (value instanceof org.json.JSONArray) {
			org.json.JSONArray source = (org.json.JSONArray) value;
			JSONArray target = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				target.add(wrap(source.opt(i)));
			}
			return target;
		}
		return value == org.json.JSONObject.NULL ? null : value;
	}

	// ---- parsed values -> Java types


	static Object convert(Object value, Type type) {
		Class<?> raw = rawClass(type);
		if (value == null) {
			if (raw == boolean.class) return false;
			if (raw.isPrimitive()) return convert(0, raw);
			return null;
		}
		if (raw == Object.class || (raw.isInstance(value) && !(value instanceof JSON))) {
			return value;
		}
		if (raw == String.class) {
			return value instanceof JSON ? ((JSON) value).toJSONString() : String.valueOf(value);
		}
		if (raw == int.class || raw == Integer.class) return number(value).intValue();
		if (raw == long.class || raw == Long.class) return number(value).longValue();
		if (raw == double.class || raw == Double.class) return number(value).doubleValue();
		if (raw == float.class || raw == Float.class) return number(value).floatValue();
		if (raw == short.class || raw == Short.class) return number(value).shortValue();
		if (raw == byte.class || raw == Byte.class) return number(value).byteValue();
		if (raw == boolean.class || raw == Boolean.class) {
			// A number is turned into text before Boolean.valueOf, so 1 gives false here, while
			// fastjson reads 1 as true.
			return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
		}
		if (raw.isEnum()) {
			// Only a constant's name is matched: an ordinal such as 0 makes Enum.valueOf throw
			// IllegalArgumentException, while fastjson accepts ordinals for enums.
			return enumValue(raw, String.valueOf(value));
		}
		if (value instanceof String && (Map.class.isAssignableFrom(raw)
				|| Collection.class.isAssignableFrom(raw) || raw.isArray() || !isSimple(raw))) {
			value = parse((String) value);
			if (value == null) return null;
		}
		if (Map.class.isAssignableFrom(raw)) {
			Type valueType = typeArgument(type, 1);
			Map<String, Object> map = raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
					? new HashMap<String, Object>() : instantiate(raw);
			for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
				map.put(e.getKey(), convert(e.getValue(), valueType));
			}
			return map;
		}
		if (Collection.class.isAssignableFrom(raw)) {
			Type itemType = typeArgument(type, 0);
			Collection<Object> items = raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
					? (Set.class.isAssignableFrom(raw) ? new HashSet<Object>() : new ArrayList<Object>())
					: JSON.<Collection<Object>>instantiate(raw);
			for (Object item : (JSONArray) value) {
				items.add(convert(item, itemType));
			}
			return items;
		}
		if (raw.isArray()) {
			Type itemType = type instanceof GenericArrayType
					? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
			JSONArray source = (JSONArray) value;
			Object array = Array.newInstance(raw.getComponentType(), source.size());
			for (int i = 0; i < source.size(); i++) {
				Array.set(array, i, convert(source.get(i), itemType));
			}
			return array;
		}
		if (value instanceof JSONObject) {
			return toBean((JSONObject) value, raw);
		}
		throw new JSONParseException("can not cast " + value + " to " + raw.getName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class<?> raw, String name) {
		return Enum.valueOf((Class<? extends Enum>) raw, name);
	}

	private static Number number(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		String s = String.valueOf(value).trim();
		if (s.length() == 0) {
			return 0;
		}
		return s.contains(".") || s.contains("e") || s.contains("E") ? (Number) Double.valueOf(s)
				: (Number) Long.valueOf(s);
	}

	private static boolean isSimple(Class<?> raw) {
		return raw.isPrimitive() || raw == String.class || Number.class.isAssignableFrom(raw)
				|| raw == Boolean.class || raw == Character.class;
	}

	@SuppressWarnings("unchecked")
	private static <T> T instantiate(Class<?> raw) {
		try {
			java.lang.reflect.Constructor<?> c = raw.getDeclaredConstructor();
			c.setAccessible(true);
			return (T) c.newInstance();
		} catch (Exception e) {
			throw new JSONParseException("can not create " + raw.getName() + ": " + e);
		}
	}

	private static Object toBean(JSONObject source, Class<?> raw) {
		Object bean = instantiate(raw);
		for (Map.Entry<String, Object> e : source.entrySet()) {
			String name = e.getKey();
			Method setter = findSetter(raw, name);
			try {
				if (setter != null) {
					setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
					continue;
				}
				Field field = findField(raw, name);
				if (field != null) {
					// Private non-final fields are set too, including those of superclasses;
					// fastjson by default fills only setters and public fields.
					field.setAccessible(true);
					field.set(bean, convert(e.getValue(), field.getGenericType()));
				}
			} catch (JSONParseException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new JSONParseException("can not set " + name + " of " + raw.getName() + ": " + ex);
			}
		}
		return bean;
	}

	private static Method findSetter(Class<?> raw, String name) {
		String wanted = "set" + name;
		for (Method m : raw.getMethods()) {
			if (m.getName().equalsIgnoreCase(wanted) && m.getParameterTypes().length == 1
					&& !Modifier.isStatic(m.getModifiers())) {
				return m;
			}
		}
		return null;
	}

	private static Field findField(Class<?> raw, String name) {
		for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equalsIgnoreCase(name) && !Modifier.isStatic(f.getModifiers())
						&& !Modifier.isFinal(f.getModifiers())) {
					return f;
				}
			}
		}
		return null;
	}

	static Class<?> rawClass(Type type) {
		if (type instanceof Class) return (Class<?>) type;
		if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
		if (type instanceof GenericArrayType) {
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		return Object.class;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (index < args.length) return args[index];
		}
		return Object.class;
	}

	// ---- Java values -> JSON text

	private static boolean isBean(Object object) {
		Class<?> c = object.getClass();
		return !(isSimple(c) || c.isEnum() || object instanceof CharSequence);
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof CharSequence || value instanceof Character) {
			out.append(org.json.JSONObject.quote(value.toString()));
		} else if (value instanceof Number || value instanceof Boolean) {
			// A Double NaN or infinity is appended as the bare words NaN or Infinity, which is not
			// JSON; fastjson writes null for them.
			out.append(value);
		} else if (value instanceof Enum) {
			out.append(org.json.JSONObject.quote(((Enum<?>) value).name()));
		} else if (value instanceof Map) {
			writeMap(out, (Map<Object, Object>) value);
		} else if (value instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<Object>) value) {
				if (!first) out.append(',');
				first = false;
				write(out, item);
			}
			out.append(']');
		} else if (value.getClass().isArray()) {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
			write(out, items);
		} else {
			// Any other object, a java.util.Date included, becomes an object of its getters, e.g.
			// with keys date, day, hours and time, while fastjson writes a Date as its
			// milliseconds.
			writeMap(out, beanProperties(value));
		}
	}

	private static void writeMap(StringBuilder out, Map<?, ?> map) {
		out.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (e.getValue() == null) continue;
			if (!first) out.append(',');
			first = false;
			out.append(org.json.JSONObject.quote(String.valueOf(e.getKey()))).append(':');
			write(out, e.getValue());
		}
		out.append('}');
	}

	private static Map<String, Object> beanProperties(Object bean) {
		Map<String, Object> props = new TreeMap<String, Object>();
		try {
			for (Method m : bean.getClass().getMethods()) {
				String n = m.getName();
				if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
						|| m.getDeclaringClass() == Object.class) continue;
				String prop = null;
				if (n.startsWith("get") && n.length() > 3) prop = n.substring(3);
				else if (n.startsWith("is") && n.length() > 2
						&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) prop = n.substring(2);
				if (prop != null) {
					props.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), m.invoke(bean));
				}
			}
			for (Field f : bean.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !props.containsKey(f.getName())) {
					props.put(f.getName(), f.get(bean));
				}
			}
		} catch (Exception e) {
			throw new JSONParseException("can not write " + bean.getClass().getName() + ": " + e);
		}
		return props;
	}

	static Map<String, Object> newMap() {
		return new LinkedHashMap<String, Object>();
	}
}
