/*
 * Converts script values into Java primitive values and primitive arrays for one primitive type.
 * Subclasses supply only convert and, optionally, acceptsCharacterSequenceArray. of, valueOf and
 * parse all end in convert, and parse first demands a string-like value. array gathers elements
 * from any supported source into a list, allocates an array of the primitive class and converts
 * each element into it. arrayOf decides whether its varargs are themselves the elements or wrap a
 * single source.
 */
package com.weldaza.tsmodify.kubejs.primitive;

import dev.latvian.mods.rhino.Scriptable;
import dev.latvian.mods.rhino.Undefined;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPrimitiveType<T> implements PrimitiveType<T> {
	private final String typeName;
	private final Class<T> boxedClass;
	/**
	 * Component type for arrays made by array; boxedClass is used only for the instance test in
	 * is.
	 */
	private final Class<?> primitiveClass;

	protected AbstractPrimitiveType(String typeName, Class<T> boxedClass, Class<?> primitiveClass) {
		this.typeName = typeName;
		this.boxedClass = boxedClass;
		this.primitiveClass = primitiveClass;
	}

	@Override
	public final T of(Object value) {
		return convert(value);
	}

	@Override
	public final T valueOf(Object value) {
		return convert(value);
	}

	@Override
	public final T parse(Object value) {
		Object unwrapped = PrimitiveValueConversion.unwrap(value);
		// Only a CharSequence passes after unwrapping, so a number such as 5 is rejected rather
		// than turned into "5"; the unwrapped text, not the wrapper, reaches convert.
		if (PrimitiveValueConversion.isMissing(unwrapped) || !(unwrapped instanceof CharSequence)) {
			throw PrimitiveValueConversion.invalid(typeName, value, "a string representation of the value");
		}
		return convert(unwrapped);
	}

	@Override
	public final boolean is(Object value) {
		Object unwrapped = PrimitiveValueConversion.unwrap(value);
		// A pure type check with no conversion: a Double is not an Integer, so INT.is on a Double
		// is false even when the value is whole, and null is always false.
		return unwrapped != null && boxedClass.isInstance(unwrapped);
	}

	@Override
	public Object array(Object values) {
		List<Object> sourceElements = collectElements(values);
		// Array.newInstance with a primitive class yields e.g. long[] or char[], and Array.set
		// unboxes each converted value into its slot.
		Object array = Array.newInstance(primitiveClass, sourceElements.size());
		for (int i = 0; i < sourceElements.size(); i++) {
			try {
				Array.set(array, i, convert(sourceElements.get(i)));
			} catch (IllegalArgumentException error) {
				throw new IllegalArgumentException(typeName + " array element " + i + " is invalid: " + error.getMessage(), error);
			}
		}
		return array;
	}

	@Override
	public Object arrayOf(Object... values) {
		if (values == null) {
			throw PrimitiveValueConversion.invalid(typeName, null, "an array of values");
		}
		// A lone array-like argument is the source itself, so arrayOf([1, 2, 3]) and arrayOf(1, 2,
		// 3) both give three elements; a lone string counts as a source only where
		// acceptsCharacterSequenceArray is true, otherwise it becomes a one-element array.
		if (values.length == 1 && isArrayLike(values[0])) {
			return array(values[0]);
		}
		return array(values);
	}

	@Override
	public final Class<T> boxedClass() {
		return boxedClass;
	}

	@Override
	public final Class<?> primitiveClass() {
		return primitiveClass;
	}

	@Override
	public final String typeName() {
		return typeName;
	}

	@Override
	public String toString() {
		return typeName + " primitive type factory";
	}

	/**
	 * Turns one value into T or throws; every public conversion and each array element goes
	 * through this hook.
	 */
	protected abstract T convert(Object value);

	protected final String name() {
		return typeName;
	}

	private List<Object> collectElements(Object values) {
		Object unwrapped = PrimitiveValueConversion.unwrap(values);
		if (PrimitiveValueConversion.isMissing(unwrapped)) {
			throw PrimitiveValueConversion.invalid(typeName, values, "an array or iterable of values");
		}
		// Checked first so that, for types that opt in, a string is split into its UTF-16 units,
		// e.g. "ab" gives 'a' and 'b'.
		if (unwrapped instanceof CharSequence && acceptsCharacterSequenceArray()) {
			CharSequence characters = (CharSequence) unwrapped;
			List<Object> elements = new ArrayList<>(characters.length());
			for (int i = 0; i < characters.length(); i++) {
				elements.add(characters.charAt(i));
			}
			return elements;
		}
		if (unwrapped.getClass().isArray()) {
			int length = Array.getLength(unwrapped);
			List<Object> elements = new ArrayList<>(length);
			for (int i = 0; i < length; i++) {
				elements.add(Array.get(unwrapped, i));
			}
			return elements;
		}
		// Branch order matters: a Scriptable that is also a Collection, Iterable or Iterator takes
		// the earlier branch and never reaches the length-based path.
		if (unwrapped instanceof Collection<?>) {
			return new ArrayList<>((Collection<?>) unwrapped);
		}
		if (unwrapped instanceof Iterable<?>) {
			List<Object> elements = new ArrayList<>();
			for (Object element : (Iterable<?>) unwrapped) {
				elements.add(element);
			}
			return elements;
		}
		// Drains the iterator, so it is exhausted once this returns.
		if (unwrapped instanceof Iterator<?>) {
			List<Object> elements = new ArrayList<>();
			Iterator<?> iterator = (Iterator<?>) unwrapped;
			while (iterator.hasNext()) {
				elements.add(iterator.next());
			}
			return elements;
		}
		if (unwrapped instanceof Scriptable) {
			return collectScriptableElements((Scriptable) unwrapped);
		}
		throw PrimitiveValueConversion.invalid(typeName, values, "an array or iterable of values");
	}

	private List<Object> collectScriptableElements(Scriptable values) {
		// Array-like script objects are read through their length property and then by integer
		// index.
		Object lengthValue = values.get(null, "length", values);
		if (PrimitiveValueConversion.isMissing(lengthValue)) {
			throw PrimitiveValueConversion.invalid(typeName, values, "an array or iterable of values");
		}
		long length;
		try {
			// longValueExact fails for lengths beyond long, and the check below limits the length
			// to 0 through Integer.MAX_VALUE so the int cast for the list capacity cannot
			// overflow.
			length = PrimitiveValueConversion.toBigInteger(lengthValue, typeName).longValueExact();
		} catch (IllegalArgumentException | ArithmeticException error) {
			throw PrimitiveValueConversion.invalid(typeName, lengthValue, "an array length within the JVM range", error);
		}
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw PrimitiveValueConversion.invalid(typeName, lengthValue, "an array length within the JVM range");
		}

		List<Object> elements = new ArrayList<>((int) length);
		for (int i = 0; i < length; i++) {
			Object element = values.get(null, i, values);
			// An element that is absent or undefined fails with its index in the message, e.g.
			// index 1 of a length-3 object without key 1; null elements still go on to convert.
			if (element == Scriptable.NOT_FOUND || Undefined.isUndefined(element)) {
				throw PrimitiveValueConversion.invalid(typeName, element, "an array without missing values (index " + i + " is missing)");
			}
			elements.add(element);
		}
		return elements;
	}

	private boolean isArrayLike(Object value) {
		Object unwrapped = PrimitiveValueConversion.unwrap(value);
		return unwrapped != null
			&& (unwrapped.getClass().isArray()
			|| unwrapped instanceof Collection<?>
			|| unwrapped instanceof Iterable<?>
			|| unwrapped instanceof Iterator<?>
			|| unwrapped instanceof Scriptable
			|| unwrapped instanceof CharSequence && acceptsCharacterSequenceArray());
	}

	/**
	 * Whether a string is accepted as an array source, using its UTF-16 code
	 * units as the elements.
	 */
	protected boolean acceptsCharacterSequenceArray() {
		return false;
	}
}
