/*
 * Checks the mixin's two reflection helpers, which are called by name through Mixins.call, on two
 * kinds of class. For ArrayList they must return the same generic superclass and interfaces as the
 * JDK reports. For a class defined at run time, whose generic signature names a class that does
 * not exist, they must return the raw supertypes instead.
 */
package com.weldaza.tsmodify.mixin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class ProbeJSClassInfoMixinTest {
	/**
	 * An empty anonymous subclass gives the test an instance to call the helpers on.
	 */
	private final ProbeJSClassInfoMixin mixin = new ProbeJSClassInfoMixin() {
	};

	@Test
	void genericTypesOrRawOnesWhenTheSignatureNamesAMissingClass() throws Exception {
		Type superclass = Mixins.call(mixin, "tsmodify$safeGenericSuperclass", ArrayList.class);
		assertEquals(ArrayList.class.getGenericSuperclass(), superclass);
		Type[] interfaces = Mixins.call(mixin, "tsmodify$safeGenericInterfaces", ArrayList.class);
		assertArrayEquals(ArrayList.class.getGenericInterfaces(), interfaces);

		var broken = brokenClass();
		// Reflection cannot build the parameterized type here because its argument is missing, so
		// the expected results are the raw ArrayList and Supplier classes.
		assertEquals(ArrayList.class, Mixins.call(mixin, "tsmodify$safeGenericSuperclass", broken));
		assertArrayEquals(new Type[] { Supplier.class }, Mixins.call(mixin, "tsmodify$safeGenericInterfaces", broken));
	}

	/** A class whose generic signature names a class that does not exist. */
	private static Class<?> brokenClass() throws Exception {
		// With flags 0 the writer computes no frames or max sizes, and this class has no methods
		// that would need them.
		var writer = new ClassWriter(0);
		// The raw superclass and interface names point at real JDK types, and only the signature
		// string gives them the type argument tsmodify_test/Missing.
		writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "tsmodify_test/Broken",
				"Ljava/util/ArrayList<Ltsmodify_test/Missing;>;Ljava/util/function/Supplier<Ltsmodify_test/Missing;>;",
				"java/util/ArrayList", new String[] { "java/util/function/Supplier" });
		writer.visitEnd();
		var bytes = writer.toByteArray();
		// A child loader makes the protected defineClass reachable, and its parent resolves the
		// JDK supertypes.
		return new ClassLoader(ProbeJSClassInfoMixinTest.class.getClassLoader()) {
			Class<?> define() {
				return defineClass("tsmodify_test.Broken", bytes, 0, bytes.length);
			}
		}.define();
	}
}
