/*
 * Drives the KubeJSMixin script bindings end to end. Startup scripts register hooks on
 * demo.mixin.Calculator, then the class is loaded through a TransformingClassLoader and its
 * methods are called by reflection. The rule registry is static, so each test clears it first. The
 * game loader becomes the thread's context loader, which is where the installer checks whether a
 * target has already loaded. Scripts must register hooks before newCalculator first loads the
 * class.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldaza.tsmodify.kubejs.TsmodifyKubeJSPlugin;

import cpw.mods.modlauncher.TransformingClassLoader;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Startup scripts hook {@code demo.mixin.Calculator}, which then loads through ModLauncher's loader. */
class KubeJsMixinJobsTest {
	private static final String TARGET = "demo.mixin.Calculator";

	/**
	 * Captured when the test instance is built, before startGame swaps loaders, so stopGame can
	 * restore it.
	 */
	private final ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
	private final TsmodifyKubeJSPlugin plugin = new TsmodifyKubeJSPlugin();
	private TransformingClassLoader gameLoader;
	private ScriptManager startup;

	@BeforeEach
	void startGame() {
		KubeJsMixinRuleRegistry.clear();
		// A new loader for each test, so Calculator has not loaded yet when that test's hooks are
		// registered.
		gameLoader = new TransformingClassLoader(getClass().getClassLoader(), "demo.");
		Thread.currentThread().setContextClassLoader(gameLoader);
		startup = manager(true);
	}

	@AfterEach
	void stopGame() {
		Thread.currentThread().setContextClassLoader(previousLoader);
	}

	@Test
	void hooksChangeWhatTheTargetSeesAndReturns() throws Exception {
		run(startup, """
				var seen = [];
				var T = 'demo.mixin.Calculator';
				KubeJSMixin.before(T, 'add', '(II)I', function (inv) { seen.push(inv.getReceiver() + ' add ' + inv.getArgument(0) + ',' + inv.getArgument(1)); });
				KubeJSMixin.after(T, 'add', '(II)I', function (inv) { seen.push('after ' + inv.getReturnValue()); });
				KubeJSMixin.cancellableBefore(T, 'sub', '(II)I', function (inv) { if (inv.getArgument(0) < 0) { inv.setReturnValue(-1); inv.cancel(); } });
				KubeJSMixin.replace(T, 'mul', '(II)I', function (inv) { inv.setReturnValue(inv.getArgument(0) * inv.getArgument(1) + 1); });
				KubeJSMixin.modifyArgs(T, 'div', '(II)I', function (inv) { inv.setArgument(1, 1); });
				KubeJSMixin.modifyReturnValue(T, 'square', '(J)J', function (inv) { inv.setReturnValue(inv.getReturnValue() + 1); });
				KubeJSMixin.redirect(T, 'greet', '(Ljava/lang/String;)Ljava/lang/String;', 'java.lang.String', 'trim', '()Ljava/lang/String;',
					function (inv) { inv.setReturnValue(String(inv.getInstructionReceiver()).trim().toUpperCase()); });
				KubeJSMixin.modifyArg(T, 'clamp', '(I)I', 'java.lang.Math', 'min', '(II)I', 1, function (inv) { inv.setValue(10); });
				KubeJSMixin.modifyVariable(T, 'scaled', '(J)J', 3, 'J', 'STORE', function (inv) { inv.setValue(inv.getValue() + 5); });
				KubeJSMixin.modifyVariable(T, 'half', '(D)D', 1, 'D', 'LOAD', function (inv) { inv.setValue(10); });
				""");
		Object calculator = newCalculator("calc");

		// add itself is unchanged. The before hook saw the receiver and both arguments, and the
		// after hook saw 5.
		assertEquals(5, call(calculator, "add", 2, 3));
		assertEquals("calc add 2,3|after 5", run(startup, "seen.join('|')"));
		// sub(-5, 1) is cancelled with -1 because its first argument is negative, while sub(5, 1)
		// runs normally. mul is replaced, giving 3*4+1 = 13. div's divisor is set to 1, so 8 stays
		// 8. square's result gains one.
		assertEquals(-1, call(calculator, "sub", -5, 1));
		assertEquals(4, call(calculator, "sub", 5, 1));
		assertEquals(13, call(calculator, "mul", 3, 4));
		assertEquals(8, call(calculator, "div", 8, 4));
		assertEquals(10L, call(calculator, "square", 3L));
		// greet's call to String.trim is redirected to trim and upper-case the receiver. clamp's
		// Math.min gets 10 as its second argument, so 50 becomes 10.
		assertEquals("Hello, BOB", call(calculator, "greet", "  bob "));
		assertEquals(10, call(calculator, "clamp", 50));
		// In the instance method scaled(long), slot 0 is this and the long fills slots 1 and 2, so
		// local 3 is the first local, and 5 is added on each store to it. In half(double), slot 1
		// is the parameter, and each load of it reads 10 instead of 3.0.
		assertEquals(25L, call(calculator, "scaled", 2L));
		assertEquals(5.0, call(calculator, "half", 3.0));
	}

	@Test
	void registrationReportsItsStateAndDisableStopsTheHook() throws Exception {
		run(startup, """
				var calls = 0;
				var registration = KubeJSMixin.before('demo.mixin.Calculator', 'add', '(II)I', function (inv) { calls++; });
				""");
		assertEquals(true, run(startup, "/^tsmodify:kubejs:\\d+$/.test(registration.getId()) && registration.isActive()"));
		assertEquals("active", run(startup, "registration.getState()"));
		Object calculator = newCalculator("calc");

		call(calculator, "add", 1, 1);
		// After one hooked call, disable returns true. The next call returns the plain 1+2, and
		// the counter stays at 1.
		assertEquals(true, run(startup, "registration.disable()"));
		assertEquals(3, call(calculator, "add", 1, 2));
		assertEquals("disabled 1", run(startup, "registration.getState() + ' ' + calls"));
	}

	@Test
	void refusalsReachTheScriptAndAFailingCallbackIsDisabled() throws Exception {
		// Runs in the startup scope so each refusal can catch the script error and return its
		// message.
		String refused = """
				function refused(register) { try { register(); return 'registered'; } catch (e) { return String(e.message); } }
				""";
		run(startup, refused);
		assertTrue(refusal(startup, "KubeJSMixin.before('java.lang.String', 'trim', '()Ljava/lang/String;', function (inv) {})")
				.contains("cannot target java.lang.String"));
		assertTrue(refusal(startup, "KubeJSMixin.before('demo.mixin.Calculator', '<init>', '(Ljava/lang/String;)V', function (inv) {})")
				.contains("do not support initializers"));
		assertTrue(refusal(startup, "KubeJSMixin.before('demo.mixin.Calculator', 'add', '(II', function (inv) {})")
				.contains("Invalid KubeJS mixin method descriptor"));
		assertTrue(refusal(startup, "KubeJSMixin.modifyArg('demo.mixin.Calculator', 'clamp', '(I)I', 'java.lang.Math', 'min', '(II)I', 2, function (inv) {})")
				.contains("argument index 2 is outside 0..1"));
		// Java-side registration is checked the same way, and an after hook marked cancellable is
		// refused.
		assertThrows(IllegalArgumentException.class, () -> KubeJsMixinRuleRegistry.register(TARGET, "add", "(II)I",
				KubeJsMixinHook.AFTER, true, "startup_scripts:test.js", 1, invocation -> { }));

		// A manager that is not on its first load stands for a reload, where registration is
		// refused.
		ScriptManager reloaded = manager(false);
		run(reloaded, refused);
		assertTrue(refusal(reloaded, "KubeJSMixin.before('demo.mixin.Calculator', 'add', '(II)I', function (inv) {})")
				.contains("only be registered during the first startup script load"));

		// A throwing callback does not break the target: add still returns 3, and the rule becomes
		// disabled. This load of Calculator also makes the next registration fail, because the
		// class is now loaded in the context loader.
		run(startup, "var failing = KubeJSMixin.before('demo.mixin.Calculator', 'add', '(II)I', function (inv) { throw 'boom'; });");
		Object calculator = newCalculator("calc");
		assertEquals(3, call(calculator, "add", 1, 2));
		assertEquals("disabled", run(startup, "failing.getState()"));
		assertTrue(refusal(startup, "KubeJSMixin.before('demo.mixin.Calculator', 'sub', '(II)I', function (inv) {})")
				.contains("has already loaded; register hooks before class loading: demo.mixin.Calculator"));
	}

	@Test
	void clearCachesKeepsTheRegistrationsAndLogsTheirTargets() throws Exception {
		run(startup, "var kept = KubeJSMixin.replace('demo.mixin.Calculator', 'mul', '(II)I', function (inv) { inv.setReturnValue(42); });");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// clearCaches reports retained rules on standard error. The stream is swapped for a buffer
		// and restored in finally, even if clearCaches throws.
		System.setErr(new PrintStream(log, true));
		try {
			plugin.clearCaches();
		} finally {
			System.setErr(err);
		}

		assertTrue(log.toString().contains("retaining 1 KubeJS mixin rule(s) for delayed class loads: demo.mixin.Calculator"), log::toString);
		assertEquals("active", run(startup, "kept.getState()"));
		assertEquals(42, call(newCalculator("calc"), "mul", 2, 2));
	}

	private ScriptManager manager(boolean firstLoad) {
		ScriptManager manager = new ScriptManager(ScriptType.STARTUP);
		// firstLoad decides whether registrations are accepted, as the reload refusal shows.
		manager.firstLoad = firstLoad;
		manager.canListenEvents = true;
		plugin.registerBindings(new BindingsEvent(manager));
		return manager;
	}

	private static Object run(ScriptManager manager, String script) {
		return manager.context.compileString(script, "startup_scripts:mixins.js", 1, null).exec(manager.context, manager.topLevelScope);
	}

	private static String refusal(ScriptManager manager, String registration) {
		return String.valueOf(run(manager, "refused(function () { " + registration + "; })"));
	}

	private Object newCalculator(String name) throws Exception {
		return gameLoader.loadClass(TARGET).getConstructor(String.class).newInstance(name);
	}

	private static Object call(Object target, String name, Object... arguments) throws Exception {
		// Matches by name only, so the test relies on each Calculator method name being unique.
		// Reflection unboxes the arguments and boxes the result.
		Method method = Arrays.stream(target.getClass().getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
		return method.invoke(target, arguments);
	}
}
