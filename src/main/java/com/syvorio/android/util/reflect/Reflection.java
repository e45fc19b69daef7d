package com.syvorio.android.util.reflect;

/**
 * Entry point for reflective access: Reflection.field(name).ofType(type).inClass(cls).
 */
public class Reflection {
	public static FieldName field(String name) {
		return new FieldName(name);
	}

	public static class FieldName {
		private final String mName;

		FieldName(String name) {
			mName = name;
		}

		public <T> FieldType<T> ofType(Class<T> type) {
			return new FieldType<T>(mName, type);
		}
	}

	public static class FieldType<T> {
		private final String mName;
		private final Class<T> mType;

		FieldType(String name, Class<T> type) {
			mName = name;
			mType = type;
		}

		/**
		 * The field of that name, looked up in cls and then in its superclasses.
		 */
		public FieldInvoker<T> inClass(Class<?> cls) {
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				try {
					return new FieldInvoker<T>(c.getDeclaredField(mName), mType);
				} catch (NoSuchFieldException e) {
					// go on with the superclass
				}
			}
			throw new IllegalArgumentException("no field " + mName + " in " + cls.getName());
		}
	}
}
