// Stand-in for ModLauncher's ITransformerVotingContext: only what this project calls.
package cpw.mods.modlauncher.api;

/**
 * Empty here; ModLauncher's voting context also reports the name of the class being voted on.
 */
public interface ITransformerVotingContext {
}
