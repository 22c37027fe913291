package com.weldaza.tsmodify.kubejs.primitive;

/**
 * Script-facing factory for a Java primitive type.
 *
 * <p>Instances are exposed as KubeJS bindings such as {@code INT} or
 * {@code DOUBLE}.</p>
 */
public interface PrimitiveType<T> {
	/** Converts {@code value} or throws if it is not representable by this type. */
	T of(Object value);

	/** Converts {@code value} using the same rules as {@link #of(Object)}. */
	T valueOf(Object value);

	/**
	 * Parses {@code value} only when it is a string-like value; any other
	 * value is rejected instead of being stringified implicitly.
	 */
	T parse(Object value);

	/** Returns whether {@code value} is an instance of the boxed type. */
	boolean is(Object value);

	/**
	 * Converts a script or Java array-like object into a Java primitive array.
	 * The result's component type is this type's primitive class, such as
	 * {@code long.class}.
	 */
	Object array(Object values);

	/**
	 * Converts either {@code arrayOf(array)} or a single call such as
	 * {@code arrayOf(1L, 2L, 3L)} into a Java primitive array.
	 */
	Object arrayOf(Object... values);

	/**
	 * Boxed class, for example Integer.class. is() tests against it.
	 */
	Class<T> boxedClass();

	/**
	 * Primitive class, for example int.class. It is the component type of every array result.
	 */
	Class<?> primitiveClass();

	/**
	 * Java keyword name such as "int". It prefixes conversion error messages.
	 */
	String typeName();
}
