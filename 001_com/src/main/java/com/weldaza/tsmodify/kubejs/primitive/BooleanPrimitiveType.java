/*
 * Boolean factory converting through PrimitiveValueConversion.toBoolean; the TRUE and FALSE fields
 * and trueValue/falseValue expose the shared Boolean constants.
 */
package com.weldaza.tsmodify.kubejs.primitive;

public final class BooleanPrimitiveType extends AbstractPrimitiveType<Boolean> {
	public final Boolean TRUE = Boolean.TRUE;
	public final Boolean FALSE = Boolean.FALSE;

	BooleanPrimitiveType() {
		super("boolean", Boolean.class, boolean.class);
	}

	public Boolean trueValue() {
		return Boolean.TRUE;
	}

	public Boolean falseValue() {
		return Boolean.FALSE;
	}

	@Override
	protected Boolean convert(Object value) {
		return PrimitiveValueConversion.toBoolean(value, name());
	}
}
