/*
 * Sets up the Mixin library inside the running JVM and runs its transformer on classes as they
 * load. weave reads the config names from the mod manifest and registers them. It then steps the
 * Mixin environment through its phases by reflection, builds a transformer from the factory Mixin
 * handed to offer, and registers a fresh instance with the instrumentation agent. From then on
 * transform passes each newly loaded class of this class loader to that transformer, while the
 * provider methods answer Mixin's lookups of classes, bytecode, resources and properties through
 * the same loader. side and factory are static so the instance made in weave sees what the service
 * instance received.
 */
package examples;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterDefault;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * Plays the mod loader's Mixin for Decimated: the real Mixin applies the configs named in the mod's neoforge.mods.toml
 * ({@code [[mixins]]}: their "mixins" lists, and on the client also their "client" lists) to each target class as it loads. This class is Mixin's service here (named
 * in META-INF/services); its transformer runs as a class-file transformer of this JVM (attached in-process with Byte
 * Buddy's agent), so the game's classes stay in the one class loader. {@link #weave} must run before a target loads.
 */
public final class DecimatedMixins implements IMixinService, IClassProvider, IClassBytecodeProvider, IGlobalPropertyService, ClassFileTransformer {
	/**
	 * Both the transform filter and every lookup use the loader that loaded this class, so only
	 * classes it defines are woven.
	 */
	private static final ClassLoader LOADER = DecimatedMixins.class.getClassLoader();
	private static final Map<String, Object> PROPERTIES = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Set while a class is being transformed; if weaving loads another class on the same thread,
	 * transform sees the flag and lets that class through unwoven instead of re-entering.
	 */
	private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
	/**
	 * Null until weave runs; it then serves both as the run-once guard and as the value
	 * getSideName reports.
	 */
	private static String side;
	/**
	 * Assigned only in offer, so createTransformer in weave needs offer to have been called before
	 * that step.
	 */
	private static IMixinTransformerFactory factory;
	private final ReEntranceLock lock = new ReEntranceLock(1);
	private IMixinTransformer transformer;

	/** Weaves Decimated's mixins into the classes that load from now on; {@code client} adds the configs' "client" lists. */
	static synchronized void weave(boolean client) throws Exception {
		// A second call returns at once, even with the other side; the first call's side stays.
		if (side != null) return;
		side = client ? "CLIENT" : "SERVER";
		MixinBootstrap.init();
		String toml = new String(LOADER.getResourceAsStream("META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
		// Multiline mode lets the pattern match any line that begins exactly with config = "…"; a
		// line config = "a.mixins.json" registers a.mixins.json, while indented lines or other
		// spacing around = are not matched.
		for (Matcher config = Pattern.compile("(?m)^config = \"(.+)\"").matcher(toml); config.find(); ) Mixins.addConfiguration(config.group(1));
		// gotoPhase is not public, so it is reached by reflection; INIT and then DEFAULT are
		// entered in that order, starting from the PREINIT phase that getInitialPhase reports.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		// The transformer is set before the instance is registered, because transform calls it
		// without a null check.
		var weaver = new DecimatedMixins();
		weaver.transformer = factory.createTransformer();
		// install attaches an agent to this JVM and returns its Instrumentation; only classes
		// defined after this point reach transform, since already loaded classes are not
		// retransformed.
		ByteBuddyAgent.install().addTransformer(weaver);
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		// Returning null keeps the original bytes; this skips other loaders, redefinitions of
		// loaded classes, unnamed classes and nested loads on this thread.
		if (loader != LOADER || redefined != null || name == null || BUSY.get()) return null;
		BUSY.set(true);
		try {
			// The JVM passes internal names such as a/b/C, while Mixin expects a.b.C, given here
			// as both the name and the transformed name.
			byte[] woven = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
			// The same array coming back means nothing was woven, and null tells the JVM to skip
			// the copy.
			return woven == bytes ? null : woven;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			BUSY.set(false);
		}
	}

	// IMixinService
	@Override public String getName() { return "Decimated start"; }
	@Override public boolean isValid() { return true; }
	@Override public void prepare() {}
	@Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }
	/**
	 * Of the internals offered, only the transformer factory is kept; the rest are ignored.
	 */
	@Override public void offer(IMixinInternal internal) { if (internal instanceof IMixinTransformerFactory f) factory = f; }
	@Override public void init() {}
	@Override public void beginPhase() {}
	@Override public void checkEnv(Object bootSource) {}
	@Override public ReEntranceLock getReEntranceLock() { return lock; }
	@Override public IClassProvider getClassProvider() { return this; }
	@Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
	@Override public ITransformerProvider getTransformerProvider() { return null; }
	@Override public IClassTracker getClassTracker() { return null; }
	@Override public IMixinAuditTrail getAuditTrail() { return null; }
	@Override public Collection<String> getPlatformAgents() { return List.of(); }
	@Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
	@Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
	@Override public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
	@Override public String getSideName() { return side; }
	@Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
	@Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_17; }
	@Override public ILogger getLogger(String name) { return new LoggerAdapterDefault(name); }

	// IClassProvider
	@Override public URL[] getClassPath() { return new URL[0]; }
	/**
	 * Loads without initializing, so a lookup does not run the class's static initializers.
	 */
	@Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, false, LOADER); }
	@Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
	@Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }

	// IClassBytecodeProvider
	@Override public ClassNode getClassNode(String name) throws ClassNotFoundException, java.io.IOException { return getClassNode(name, true, 0); }
	@Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, java.io.IOException { return getClassNode(name, runTransformers, 0); }
	@Override
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, java.io.IOException {
		try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
			// A missing resource surfaces as ClassNotFoundException, matching the declared
			// contract.
			if (in == null) throw new ClassNotFoundException(name);
			ClassNode node = new ClassNode();
			new ClassReader(in).accept(node, readerFlags);
			return node;
		}
	}

	// IGlobalPropertyService
	private record Key(String name) implements IPropertyKey {}
	@Override public IPropertyKey resolveKey(String name) { return new Key(name); }
	/**
	 * Only keys made by resolveKey can be cast to Key; the unchecked cast to T defers a type
	 * mismatch to the caller's use of the value.
	 */
	@SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) PROPERTIES.get(((Key) key).name); }
	@Override public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(((Key) key).name, value); }
	@SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T otherwise) { return (T) PROPERTIES.getOrDefault(((Key) key).name, otherwise); }
	/**
	 * Any stored value is rendered with toString; a missing or null value yields otherwise.
	 */
	@Override public String getPropertyString(IPropertyKey key, String otherwise) { Object value = PROPERTIES.get(((Key) key).name); return value == null ? otherwise : value.toString(); }
}
