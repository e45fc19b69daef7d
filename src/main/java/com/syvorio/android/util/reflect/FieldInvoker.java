package com.syvorio.android.util.reflect;

import java.lang.reflect.Field;

/**
 * Reads and writes one field, private or not, on any instance of its class.
 */
public class FieldInvoker<T> {
	private final Field mField;

	FieldInvoker(Field field, Class<T> type) {
		if (field.getType() != type) {
			throw new IllegalArgumentException(field + " is not of type " + type.getName());
		}
		field.setAccessible(true);
		mField = field;
	}

	@SuppressWarnings("unchecked")
	public T get(Object target) {
		try {
			return (T) mField.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public void set(Object target, T value) {
		try {
			mField.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
