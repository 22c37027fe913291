/*
 * Runs short scripts against a server ScriptManager that has the plugin's type wrappers and
 * bindings. Each test checks the results of several expressions joined into one string. The
 * primitive test covers number parsing in several bases and notations, array building and range
 * errors. The fluid test covers FluidIngredient's accepted inputs, its JSON output and tag
 * matching.
 */
package com.weldaza.tsmodify.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import org.junit.jupiter.api.Test;

public class TsmodifyScriptBindingsTest {
	/**
	 * Reached from scripts through Host. Its long parameter shows whether a value built with
	 * LONG.of arrives without passing through a double.
	 */
	public static String takeLong(long value) {
		return Long.toString(value);
	}

	private static String run(String script) {
		var manager = new ScriptManager(ScriptType.SERVER);
		var plugin = new TsmodifyKubeJSPlugin();
		plugin.registerTypeWrappers(ScriptType.SERVER, manager.context.getTypeWrappers());
		plugin.registerBindings(new BindingsEvent(manager));
		// Puts this class in the top-level scope as Host.
		manager.context.addToScope(manager.topLevelScope, "Host", TsmodifyScriptBindingsTest.class);
		var compiled = manager.context.compileString(script, "test.js", 1, null);
		return String.valueOf(compiled.exec(manager.context, manager.topLevelScope));
	}

	@Test
	void primitiveBindingsConvertParseBuildArraysAndReachLongParametersExactly() {
		// Expected in order: '0x7f' gives 127, '-0b101' gives -5, '1e3' gives 1000 and '+0o377'
		// gives 255. INT.of refuses 2147483648, one past the int maximum, and SHORT.parse refuses
		// '0x', which has no digits. The error helper returns the Java exception's message, or
		// 'none' if nothing throws.
		assertEquals("9007199254740993|127|-5|1000|255|true|A|3|[C|int[]|32767|true|"
						+ "int value must be a value between -2147483648 and 2147483647, but was java.lang.Double (2.147483648E9)|"
						+ "short value must be an integer string, but was java.lang.String (0x)",
				run("""
						function error(f) { try { f(); return 'none'; } catch (e) { return String(e.javaException.getMessage()); } }
						[Host.takeLong(LONG.of('9007199254740993')), INT.parse('0x7f'), INT.parse('-0b101'), LONG.parse('1e3'),
						 SHORT.valueOf('+0o377'), BOOLEAN.parse('1'), CHAR.of(65), LONG.arrayOf(1, 2, 3).length,
						 CHAR.arrayOf('abc').getClass().getName(), INT.array([1, 2]).getClass().getSimpleName(),
						 SHORT.MAX_VALUE, DOUBLE.is(2.5), error(() => INT.of(2147483648)), error(() => SHORT.parse('0x'))].join('|')
						"""));
	}

	@Test
	void fluidIngredientReadsTagsMapsJsonAndFluidsAndMatchesTagMembers() {
		// A '#tag' string, or an object with fluidTag, gets amount 1000 unless an amount is given.
		// JSON 'count' is written back as 'amount', and a plain id becomes a fluid entry. Of the
		// two strings tested, isFluidIngredient is true only for the '#' form.
		assertEquals("""
						{"tag":"forge:water","amount":1000}|{"tag":"forge:water","amount":250}|{"tag":"forge:lava","amount":1000}|\
						{"tag":"minecraft:water","amount":5}|{"fluid":"minecraft:lava","amount":1000}|{"tag":"forge:water","amount":1000}|\
						true|true|false|true|false|false""",
				run("""
						const TagKey = Packages.net.minecraft.tags.TagKey, RL = Packages.net.minecraft.resources.ResourceLocation;
						const water = FluidIngredient.of('#forge:water');
						[water.toJson(), FluidIngredient.of({ fluidTag: 'forge:water', amount: 250 }).toJson(),
						 FluidIngredient.of(new TagKey(RL.parse('forge:lava'))).toJson(),
						 FluidIngredient.of(new com.google.gson.JsonParser().parse('{"tag":"minecraft:water","count":5}')).toJson(),
						 FluidIngredient.of('minecraft:lava').toJson(), FluidIngredient.tag('forge:water').toJson(),
						 FluidIngredient.isFluidIngredient('#forge:water'), water.test('minecraft:flowing_water'), water.test('minecraft:lava'),
						 water.matches(FluidIngredient.of('minecraft:water')), FluidIngredient.isFluidIngredient('minecraft:water'),
						 FluidIngredient.of('#forge:lava').matches(FluidIngredient.of('minecraft:water'))].join('|')
						"""));
	}
}
