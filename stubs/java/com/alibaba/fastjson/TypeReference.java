package com.alibaba.fastjson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in (see {@link JSON}): captures a generic type from an anonymous subclass, as in
 * {@code new TypeReference<List<String>>() {}}.
 */
public class TypeReference<T> {
	private final Type type;

	protected TypeReference() {
		type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Type getType() {
		return type;
	}
}
