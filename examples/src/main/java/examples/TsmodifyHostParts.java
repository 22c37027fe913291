package examples;

import com.google.gson.JsonElement;
import com.weldaza.tsmodify.kubejs.fluid.KubeJSFluidTypeRegistry;
import com.weldaza.tsmodify.kubejs.fluid.RegisteredFluidTypeHolder;
import com.weldaza.tsmodify.mixin.ForgeFlowingFluidMixin;
import com.weldaza.tsmodify.mixin.ProbeJSClassInfoMixin;
import com.weldaza.tsmodify.mixin.RecipeJSMixin;

import dev.latvian.mods.kubejs.fluid.FluidBuilder;
import dev.latvian.mods.kubejs.fluid.InputFluid;
import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.registry.RegistryInfo;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The hosts' part for TS Modify's fluid, recipe and ProbeJS mixins and Forge's registration, as the game would run them. */
public final class TsmodifyHostParts {
	/**
	 * A static flag, so a reload never registers the fluids a second time.
	 */
	private static boolean registered;

	private TsmodifyHostParts() {
	}

	/** A Java method taking a {@code long}: shows what arrives. */
	public static String takesLong(long value) {
		return Long.toString(value);
	}

	/**
	 * Forge's registration after the startup scripts: KubeJS makes and registers each fluid builder's source and flowing
	 * fluid in {@code minecraft:fluid} (each with its own fluid type), then Forge posts {@code RegisterEvent} for
	 * {@code minecraft:fluid} and {@code forge:fluid_type} to TS Modify's subscriber.
	 */
	public static void registerFluids(PrintStream out) {
		if (registered) {
			return;
		}
		registered = true;
		for (var builder : RegistryInfo.FLUID.objects.values()) {
			// Dummy builders are skipped, and their object is left as it was.
			if (builder instanceof FluidBuilder fluid && !fluid.dummyBuilder) {
				// Source and flowing each get a new FluidType from register, so the check printed
				// below shows whether TS Modify's subscriber made them share one.
				fluid.object = register(fluid.id);
				fluid.flowingFluid.object = register(fluid.flowingFluid.id);
			}
		}
		// A fresh fluid-type registry, queried by fluid id below.
		var fluidTypes = new ForgeRegistry<FluidType>();
		// The minecraft:fluid event is posted first, after the fluids are in it; the
		// forge:fluid_type event comes next.
		KubeJSFluidTypeRegistry.onRegister(new RegisterEvent(ForgeRegistries.Keys.FLUIDS, ForgeRegistries.FLUIDS));
		KubeJSFluidTypeRegistry.onRegister(new RegisterEvent(ForgeRegistries.Keys.FLUID_TYPES, fluidTypes));
		for (var builder : RegistryInfo.FLUID.objects.values()) {
			// Only builders that received an object above.
			if (builder instanceof FluidBuilder fluid && fluid.object != null) {
				var type = fluid.get().getFluidType();
				out.println("[INFO] Fluid " + fluid.id + ": source and flowing share one fluid type: "
						+ (type == fluid.flowingFluid.get().getFluidType()) + "; forge:fluid_type " + fluid.id + " is it: "
						+ (fluidTypes.getValue(fluid.id) == type));
			}
		}
	}

	private static MixedForgeFlowingFluid register(ResourceLocation id) {
		var fluid = new MixedForgeFlowingFluid(new FluidType());
		ForgeRegistries.FLUIDS.register(id, fluid);
		return fluid;
	}

	/** A recipe's fluid input as KubeJS's fluid input component reads and writes it, on a RecipeJS with RecipeJSMixin applied. */
	public static final class RecipeFluidInput {
		public InputFluid read(Object value) {
			// A new MixedRecipeJS per call, so nothing is kept between calls.
			return new MixedRecipeJS().readInputFluid(value);
		}

		public JsonElement write(InputFluid value) {
			return new MixedRecipeJS().writeInputFluid(value);
		}

		public boolean hasPriority(Object value) {
			return new MixedRecipeJS().inputFluidHasPriority(value);
		}
	}

	/** ProbeJS's ClassInfo lookups of a class's generic interfaces and superclass, with ProbeJSClassInfoMixin's redirects. */
	public static final class ProbeJS {
		private final ProbeJSClassInfoMixin mixin = new ProbeJSClassInfoMixin() {
		};

		public String classInfo(Class<?> type) {
			Type superclass = call(mixin, "tsmodify$safeGenericSuperclass", type);
			Type[] interfaces = call(mixin, "tsmodify$safeGenericInterfaces", type);
			return type.getName() + " extends " + superclass.getTypeName() + " implements "
					+ Arrays.stream(interfaces).map(Type::getTypeName).toList();
		}

		/** A class of a mod whose generic signature names a class that is not installed. */
		public Class<?> classWithMissingTypeArgument() {
			// With flags 0, nothing is computed; the class has no methods, so none of that is
			// needed.
			var writer = new ClassWriter(0);
			// The signature names missing/mod/Item, which no loader has. Reading the generic
			// superclass or interfaces therefore throws TypeNotPresentException.
			writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "examples/generated/MissingDependencyList",
					"Ljava/util/ArrayList<Lmissing/mod/Item;>;Ljava/util/function/Supplier<Lmissing/mod/Item;>;",
					"java/util/ArrayList", new String[] { "java/util/function/Supplier" });
			writer.visitEnd();
			var bytes = writer.toByteArray();
			// A new loader on each call, so calling twice defines two distinct classes rather than
			// failing on a duplicate name.
			return new ClassLoader(ProbeJS.class.getClassLoader()) {
				Class<?> define() {
					return defineClass("examples.generated.MissingDependencyList", bytes, 0, bytes.length);
				}
			}.define();
		}
	}

	/** RecipeJS with RecipeJSMixin's HEAD injections applied. */
	static final class MixedRecipeJS extends RecipeJS {
		private final RecipeJSMixin mixin = new RecipeJSMixin() {
		};

		@Override
		public boolean inputFluidHasPriority(Object from) {
			CallbackInfoReturnable<Boolean> callback = inject(mixin, "tsmodify$inputFluidTagHasPriority", from);
			// A cancelled callback carries the handler's result; otherwise the unmodified RecipeJS
			// method runs.
			return callback.isCancelled() ? callback.getReturnValue() : super.inputFluidHasPriority(from);
		}

		@Override
		public InputFluid readInputFluid(Object from) {
			CallbackInfoReturnable<InputFluid> callback = inject(mixin, "tsmodify$readFluidIngredient", from);
			return callback.isCancelled() ? callback.getReturnValue() : super.readInputFluid(from);
		}

		@Override
		public JsonElement writeInputFluid(InputFluid value) {
			CallbackInfoReturnable<JsonElement> callback = inject(mixin, "tsmodify$writeFluidIngredient", value);
			return callback.isCancelled() ? callback.getReturnValue() : super.writeInputFluid(value);
		}
	}

	/** ForgeFlowingFluid with ForgeFlowingFluidMixin merged in: its interface and field (held by the mixin) and its HEAD injection. */
	static final class MixedForgeFlowingFluid extends ForgeFlowingFluid implements RegisteredFluidTypeHolder {
		private final ForgeFlowingFluidMixin mixin = new ForgeFlowingFluidMixin() {
		};

		MixedForgeFlowingFluid(FluidType fluidType) {
			// The fluid type is fixed when the fluid is constructed.
			super(() -> fluidType);
		}

		@Override
		public FluidType tsmodify$getRegisteredFluidType() {
			// The registered type lives in the mixin's field, not in this class.
			return mixin.tsmodify$getRegisteredFluidType();
		}

		@Override
		public void tsmodify$setRegisteredFluidType(FluidType fluidType) {
			mixin.tsmodify$setRegisteredFluidType(fluidType);
		}

		@Override
		public FluidType getFluidType() {
			CallbackInfoReturnable<FluidType> callback = inject(mixin, "tsmodify$useRegisteredFluidType");
			return callback.isCancelled() ? callback.getReturnValue() : super.getFluidType();
		}
	}

	/** A mixin's injection handler called as the woven target calls it, with Mixin's own callback object. */
	static <R> CallbackInfoReturnable<R> inject(Object mixin, String handler, Object... args) {
		// The true flag makes the callback cancellable, which the isCancelled checks rely on.
		var callback = new CallbackInfoReturnable<R>(handler, true);
		// The callback goes last, after the target's own arguments, as injection handlers take it.
		var withCallback = Arrays.copyOf(args, args.length + 1);
		withCallback[args.length] = callback;
		call(mixin, handler, withCallback);
		return callback;
	}

	@SuppressWarnings("unchecked")
	static <R> R call(Object mixin, String handler, Object... args) {
		// Searches the mixin class itself, the superclass of the anonymous instance, and matches
		// by name only. RuntimeExceptions pass through unchanged; anything else is wrapped.
		for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
			if (method.getName().equals(handler)) {
				method.setAccessible(true);
				try {
					return (R) method.invoke(mixin, args);
				} catch (InvocationTargetException exception) {
					throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception.getCause());
				} catch (IllegalAccessException exception) {
					throw new IllegalStateException(exception);
				}
			}
		}
		throw new IllegalArgumentException("No handler " + handler + " in " + mixin.getClass().getSuperclass());
	}
}
