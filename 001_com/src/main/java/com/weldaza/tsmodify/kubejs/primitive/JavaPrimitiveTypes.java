/*
 * Holds one shared factory per Java primitive type and wires them into KubeJS. registerBindings
 * exposes the factories to scripts, and registerTypeWrappers adds a Rhino type wrapper for each
 * primitive class that has none yet. The nested types fix each factory's name, classes, range and
 * narrowing function, and narrow the return type of array and arrayOf to the matching primitive
 * array. The wrappers accept only values already of the boxed type after unwrapping, so they cast
 * rather than convert.
 */
package com.weldaza.tsmodify.kubejs.primitive;

import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.rhino.Wrapper;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

import java.math.BigInteger;

public final class JavaPrimitiveTypes {
	/**
	 * Static singletons: registerBindings hands these same instances to scripts.
	 */
	public static final LongType LONG = new LongType();
	public static final IntegerType INT = new IntegerType();
	public static final ShortType SHORT = new ShortType();
	public static final ByteType BYTE = new ByteType();
	public static final FloatType FLOAT = new FloatType();
	public static final DoubleType DOUBLE = new DoubleType();
	public static final CharacterPrimitiveType CHAR = new CharacterPrimitiveType();
	public static final BooleanPrimitiveType BOOLEAN = new BooleanPrimitiveType();

	private JavaPrimitiveTypes() {
	}

	/**
	 * Registers the primitive type factories as the script bindings
	 * `LONG`, `INT`, `SHORT`, `BYTE`, `FLOAT`, `DOUBLE`, `CHAR` and `BOOLEAN`.
	 */
	public static void registerBindings(BindingsEvent event) {
		event.add("LONG", LONG);
		event.add("INT", INT);
		event.add("SHORT", SHORT);
		event.add("BYTE", BYTE);
		event.add("FLOAT", FLOAT);
		event.add("DOUBLE", DOUBLE);
		event.add("CHAR", CHAR);
		event.add("BOOLEAN", BOOLEAN);
	}

	public static void registerTypeWrappers(TypeWrappers wrappers) {
		registerPrimitiveWrapper(wrappers, boolean.class, Boolean.class);
		registerPrimitiveWrapper(wrappers, byte.class, Byte.class);
		registerPrimitiveWrapper(wrappers, short.class, Short.class);
		registerPrimitiveWrapper(wrappers, int.class, Integer.class);
		registerPrimitiveWrapper(wrappers, long.class, Long.class);
		registerPrimitiveWrapper(wrappers, float.class, Float.class);
		registerPrimitiveWrapper(wrappers, double.class, Double.class);
		registerPrimitiveWrapper(wrappers, char.class, Character.class);
	}

	/**
	 * Skips primitives whose wrapper factory already answers for a sample value, so a wrapper
	 * registered elsewhere is kept, not replaced.
	 */
	private static <T> void registerPrimitiveWrapper(TypeWrappers wrappers, Class<T> primitiveClass, Class<T> boxedClass) {
		// Probe with a sample value of the boxed type to see whether a wrapper already exists.
		Object probe = defaultValue(boxedClass);
		if (wrappers.getWrapperFactory(primitiveClass, probe) != null) {
			return;
		}
		try {
			// The predicate accepts a value only when its unwrapped form already is the boxed
			// type, e.g. an Integer for int, and the factory then just casts it, doing no numeric
			// conversion.
			wrappers.registerSimple(primitiveClass,
				value -> boxedClass.isInstance(unwrap(value)),
				value -> boxedClass.cast(unwrap(value)));
		} catch (ClassCastException error) {
			// The failure is ignored if a wrapper is registered by now.
			if (wrappers.getWrapperFactory(primitiveClass, probe) == null) {
				throw error;
			}
		}
	}

	private static Object defaultValue(Class<?> boxedClass) {
		// Returns the boxed zero or false used as the probe; every call in registerTypeWrappers
		// passes one of these eight classes.
		if (boxedClass == Boolean.class) return false;
		if (boxedClass == Character.class) return (char) 0;
		if (boxedClass == Byte.class) return (byte) 0;
		if (boxedClass == Short.class) return (short) 0;
		if (boxedClass == Integer.class) return 0;
		if (boxedClass == Long.class) return 0L;
		if (boxedClass == Float.class) return 0F;
		if (boxedClass == Double.class) return 0D;
		throw new IllegalArgumentException("Unsupported primitive wrapper: " + boxedClass.getName());
	}

	private static Object unwrap(Object value) {
		// A Rhino Wrapper is replaced by the Java object it holds; anything else passes through
		// unchanged.
		return value instanceof Wrapper ? Wrapper.unwrapped(value) : value;
	}

	public static final class LongType extends IntegralPrimitiveType<Long> {
		private LongType() {
			// BigInteger::longValue is exact here because convert has already checked the value
			// against the long bounds.
			super("long", Long.class, long.class, BigInteger.valueOf(Long.MIN_VALUE), BigInteger.valueOf(Long.MAX_VALUE), BigInteger::longValue);
		}

		@Override
		public long[] array(Object values) {
			return (long[]) super.array(values);
		}

		@Override
		public long[] arrayOf(Object... values) {
			// values is passed on as the varargs array itself, so the single-source check in
			// arrayOf still applies.
			return (long[]) super.arrayOf(values);
		}
	}

	public static final class IntegerType extends IntegralPrimitiveType<Integer> {
		private IntegerType() {
			super("int", Integer.class, int.class, Integer.MIN_VALUE, Integer.MAX_VALUE, BigInteger::intValue);
		}

		@Override
		public int[] array(Object values) {
			return (int[]) super.array(values);
		}

		@Override
		public int[] arrayOf(Object... values) {
			return (int[]) super.arrayOf(values);
		}
	}

	public static final class ShortType extends IntegralPrimitiveType<Short> {
		private ShortType() {
			// Number::shortValue applies because BigInteger is a Number, and the earlier range
			// check makes it exact.
			super("short", Short.class, short.class, Short.MIN_VALUE, Short.MAX_VALUE, Number::shortValue);
		}

		@Override
		public short[] array(Object values) {
			return (short[]) super.array(values);
		}

		@Override
		public short[] arrayOf(Object... values) {
			return (short[]) super.arrayOf(values);
		}
	}

	public static final class ByteType extends IntegralPrimitiveType<Byte> {
		private ByteType() {
			super("byte", Byte.class, byte.class, Byte.MIN_VALUE, Byte.MAX_VALUE, Number::byteValue);
		}

		@Override
		public byte[] array(Object values) {
			return (byte[]) super.array(values);
		}

		@Override
		public byte[] arrayOf(Object... values) {
			return (byte[]) super.arrayOf(values);
		}
	}

	public static final class FloatType extends FloatingPrimitiveType<Float> {
		private FloatType() {
			// The (float) cast narrows the converted double, which convert passes straight to this
			// factory: 1e39 becomes Infinity and 0.1 becomes the nearest float.
			super(
				"float",
				Float.class,
				float.class,
				Float.MIN_VALUE,
				Float.MAX_VALUE,
				value -> (float) value
			);
		}

		@Override
		public float[] array(Object values) {
			return (float[]) super.array(values);
		}

		@Override
		public float[] arrayOf(Object... values) {
			return (float[]) super.arrayOf(values);
		}
	}

	public static final class DoubleType extends FloatingPrimitiveType<Double> {
		private DoubleType() {
			// The identity factory keeps the converted double unchanged.
			super(
				"double",
				Double.class,
				double.class,
				Double.MIN_VALUE,
				Double.MAX_VALUE,
				value -> value
			);
		}

		@Override
		public double[] array(Object values) {
			return (double[]) super.array(values);
		}

		@Override
		public double[] arrayOf(Object... values) {
			return (double[]) super.arrayOf(values);
		}
	}
}
