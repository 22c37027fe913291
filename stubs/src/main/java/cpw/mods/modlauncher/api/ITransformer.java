// Stand-in for ModLauncher's ITransformer: only what this project calls.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
	T transform(T input, ITransformerVotingContext context);

	TransformerVoteResult castVote(ITransformerVotingContext context);

	Set<Target> targets();

	String[] labels();

	/** A class to transform, by its binary name. */
	record Target(String className) {
		/**
		 * Only class targets here; ModLauncher's Target can also name methods and fields.
		 */
		public static Target targetClass(String className) {
			return new Target(className);
		}
	}
}
