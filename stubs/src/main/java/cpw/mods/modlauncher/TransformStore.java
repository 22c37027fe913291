// Stand-in for ModLauncher's TransformStore: only what this project calls.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The running launcher's transformers, by the class each one targets. */
public final class TransformStore {
	private static final Map<String, List<ITransformer<?>>> TRANSFORMERS = new HashMap<>();

	private TransformStore() {
	}

	public static synchronized void addTransformer(ITransformer<?> transformer) {
		for (ITransformer.Target target : transformer.targets()) {
			TRANSFORMERS.computeIfAbsent(target.className(), ignored -> new ArrayList<>()).add(transformer);
		}
	}

	public static synchronized List<ITransformer<?>> getTransformers(String className) {
		return List.copyOf(TRANSFORMERS.getOrDefault(className, List.of()));
	}
}
