/*
 * Integer factory that converts input to a BigInteger, checks it against an inclusive minimum and
 * maximum, and only then narrows it with the per-type factory, so the narrowing never wraps
 * around.
 */
package com.weldaza.tsmodify.kubejs.primitive;

import java.math.BigInteger;
import java.util.function.Function;

public class IntegralPrimitiveType<T extends Number> extends AbstractPrimitiveType<T> {
	private final BigInteger minimum;
	private final BigInteger maximum;
	private final Function<BigInteger, T> factory;

	public final T MIN_VALUE;
	public final T MAX_VALUE;

	protected IntegralPrimitiveType(
		String typeName,
		Class<T> boxedClass,
		Class<?> primitiveClass,
		long minimum,
		long maximum,
		Function<BigInteger, T> factory
	) {
		this(typeName, boxedClass, primitiveClass, BigInteger.valueOf(minimum), BigInteger.valueOf(maximum), factory);
	}

	protected IntegralPrimitiveType(
		String typeName,
		Class<T> boxedClass,
		Class<?> primitiveClass,
		BigInteger minimum,
		BigInteger maximum,
		Function<BigInteger, T> factory
	) {
		super(typeName, boxedClass, primitiveClass);
		this.minimum = minimum;
		this.maximum = maximum;
		this.factory = factory;

		this.MIN_VALUE = factory.apply(minimum);
		this.MAX_VALUE = factory.apply(maximum);
	}

	public final T minValue() {
		return factory.apply(minimum);
	}

	public final T maxValue() {
		return factory.apply(maximum);
	}

	/**
	 * Bit size includes the sign bit, so the inclusive range is
	 * -(2^(bitSize - 1)) through 2^(bitSize - 1) - 1.
	 */
	public final int bitSize() {
		// bitLength excludes the sign: the int maximum 2147483647 has bitLength 31, giving 32, and
		// the byte maximum 127 gives 8.
		return maximum.bitLength() + 1;
	}

	@Override
	protected final T convert(Object value) {
		BigInteger integer = PrimitiveValueConversion.toBigInteger(value, name());
		// Example: 200 for byte exceeds 127 and throws "a value between -128 and 127" before
		// Number::byteValue could wrap it to -56.
		if (integer.compareTo(minimum) < 0 || integer.compareTo(maximum) > 0) {
			throw PrimitiveValueConversion.invalid(
				name(),
				value,
				"a value between " + minimum + " and " + maximum
			);
		}
		return factory.apply(integer);
	}
}
