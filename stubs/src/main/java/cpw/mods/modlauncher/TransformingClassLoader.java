// Stand-in for ModLauncher's TransformingClassLoader: only what this project calls.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Loads the game's classes (those in the given packages) itself, running the transformers in {@link TransformStore}
 * on each class's bytes as it loads; every other class comes from the parent.
 */
public class TransformingClassLoader extends ClassLoader {
	private final List<String> gamePackages;

	public TransformingClassLoader(ClassLoader parent, String... gamePackages) {
		super(parent);
		this.gamePackages = List.of(gamePackages);
	}

	/** Whether this loader has already defined the class with the given binary name. */
	public boolean isClassLoaded(String className) {
		synchronized (getClassLoadingLock(className)) {
			return findLoadedClass(className) != null;
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (gamePackages.stream().noneMatch(name::startsWith)) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null) {
				byte[] original = readClass(name.replace('.', '/'));
				if (original == null) {
					throw new ClassNotFoundException(name);
				}
				byte[] bytes = transform(name, original);
				loaded = defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) {
				resolveClass(loaded);
			}
			return loaded;
		}
	}

	@SuppressWarnings("unchecked")
	private byte[] transform(String name, byte[] bytes) {
		ITransformerVotingContext context = new ITransformerVotingContext() {
		};
		ClassNode node = null;
		for (ITransformer<?> transformer : TransformStore.getTransformers(name)) {
			if (transformer.castVote(context) != TransformerVoteResult.YES) {
				continue;
			}
			if (node == null) {
				node = new ClassNode();
				new ClassReader(bytes).accept(node, 0);
			}
			node = ((ITransformer<ClassNode>) transformer).transform(node, context);
		}
		if (node == null) {
			return bytes;
		}
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			@Override
			protected String getCommonSuperClass(String left, String right) {
				List<String> leftSupers = superClasses(left);
				for (String type : superClasses(right)) {
					if (leftSupers.contains(type)) {
						return type;
					}
				}
				return "java/lang/Object";
			}
		};
		node.accept(writer);
		return writer.toByteArray();
	}

	// Read from the class files, so that working out frames loads no class (the one being defined least of all).
	private List<String> superClasses(String internalName) {
		List<String> supers = new ArrayList<>();
		for (String type = internalName; type != null; ) {
			supers.add(type);
			byte[] bytes = readClass(type);
			type = bytes == null ? null : new ClassReader(bytes).getSuperName();
		}
		return supers;
	}

	private byte[] readClass(String internalName) {
		try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException exception) {
			throw new TypeNotPresentException(internalName.replace('/', '.'), exception);
		}
	}
}
