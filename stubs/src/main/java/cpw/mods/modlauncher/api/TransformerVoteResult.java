// Stand-in for ModLauncher's TransformerVoteResult: only what this project calls.
package cpw.mods.modlauncher.api;

/**
 * Only YES and NO here; ModLauncher also has DEFER and REJECT.
 */
public enum TransformerVoteResult {
	YES,
	NO
}
