/*
 * Compiles Rhino script source and keeps the compiled scripts in one process-wide, size-limited
 * cache that is used least recently first for eviction. evaluate and compile send calls without a
 * security domain to the cache and compile the rest directly. On each call the cache builds a key
 * from the source name, the line and two context flags, and it reuses a script only when the
 * stored source text is also equal. Otherwise it compiles again and stores the new script under
 * that key.
 */
package com.weldaza.tsmodify.typescript.rhino;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Script;
import dev.latvian.mods.rhino.Scriptable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Bounded cache for immutable Rhino scripts.
 *
 * <p>The cache validates the source text in addition to its key, so a source name and line number
 * reused for changed content is compiled again instead of returning the stale script.</p>
 */
public final class RhinoScriptCompilationCache {
	/**
	 * Read only once, when CACHE is built at class load, so setting the property later has no
	 * effect.
	 */
	private static final int DEFAULT_MAXIMUM_ENTRIES = 512;
	private static final ScriptCache CACHE = new BoundedScriptCache(maximumEntries());

	private RhinoScriptCompilationCache() {
	}

	public static Object evaluate(
		Context context,
		Scriptable scope,
		String source,
		String sourceName,
		int lineNumber,
		Object securityDomain
	) {
		Script script = compile(context, source, sourceName, lineNumber, securityDomain);
		// A compile that returns null is passed back as null without running anything.
		return script == null ? null : script.exec(context, scope);
	}

	public static Script compile(
		Context context,
		String source,
		String sourceName,
		int lineNumber,
		Object securityDomain
	) {
		//Scripts compiled with a security domain bypass the cache.
		if (securityDomain != null) {
			return context.compileString(source, sourceName, lineNumber, securityDomain);
		}

		return CACHE.compile(context, source, sourceName, lineNumber);
	}

	static void clearForTests() {
		CACHE.clear();
	}

	static int entryCountForTests() {
		return CACHE.entryCount();
	}

	static boolean containsForTests(
		Context context,
		String source,
		String sourceName,
		int lineNumber
	) {
		// The key is built with the same rules as compile, so this looks up what compile would
		// have stored.
		return CACHE.contains(CacheKey.from(context, sourceName, lineNumber), source);
	}

	private static int maximumEntries() {
		int configured = Integer.getInteger("tsmodify.rhino.scriptCache.maxEntries", DEFAULT_MAXIMUM_ENTRIES);
		// A negative value throws while the class is initialising, so the class fails to load;
		// zero is allowed and turns off retention.
		if (configured < 0) {
			throw new IllegalArgumentException("tsmodify.rhino.scriptCache.maxEntries must not be negative");
		}

		return configured;
	}

	private interface ScriptCache {
		Script compile(
			Context context,
			String source,
			String sourceName,
			int lineNumber
		);

		void clear();

		int entryCount();

		boolean contains(CacheKey key, String source);
	}

	private abstract static class AbstractScriptCache implements ScriptCache {
		@Override
		public final Script compile(
			Context context,
			String source,
			String sourceName,
			int lineNumber
		) {
			CacheKey key = CacheKey.from(context, sourceName, lineNumber);
			CacheEntry entry = find(key);
			Script script = entry != null && Objects.equals(entry.source(), source)
				? entry.script()
				: null;

			if (script == null) {
				// find and retain take the lock separately, so two threads that miss on one key
				// may both compile, and the later retain replaces the earlier entry.
				script = context.compileString(source, sourceName, lineNumber, null);
				if (script != null) {
					// A null result is never stored, so the next call compiles again.
					retain(key, new CacheEntry(source, script));
				}
			}

			return script;
		}

		protected abstract CacheEntry find(CacheKey key);
		protected abstract void retain(CacheKey key, CacheEntry entry);
	}

	private static final class BoundedScriptCache extends AbstractScriptCache {
		private final int maximumEntries;
		private final Map<CacheKey, CacheEntry> entries;

		private BoundedScriptCache(int maximumEntries) {
			this.maximumEntries = maximumEntries;
			// Access order makes each get in find move the entry to the end. For example, with a
			// maximum of 2, storing A and B, reading A and then storing C evicts B.
			this.entries = new LinkedHashMap<>(16, 0.75F, true);
		}

		@Override
		protected synchronized CacheEntry find(CacheKey key) {
			return entries.get(key);
		}

		@Override
		protected synchronized void retain(CacheKey key, CacheEntry entry) {
			if (maximumEntries == 0) {
				return;
			}

			entries.put(key, entry);
			//Access-ordered map: the first key is the least recently used one.
			while (entries.size() > maximumEntries) {
				CacheKey oldest = entries.keySet().iterator().next();
				entries.remove(oldest);
			}
		}

		@Override
		public synchronized void clear() {
			entries.clear();
		}

		@Override
		public synchronized int entryCount() {
			return entries.size();
		}

		@Override
		public synchronized boolean contains(CacheKey key, String source) {
			CacheEntry entry = entries.get(key);
			// In an access-ordered map this get also counts as a use, so calling it changes which
			// entry is evicted next.
			return entry != null && Objects.equals(entry.source(), source);
		}
	}

	private record CacheEntry(String source, Script script) {
	}

	/**
	 * The strict-mode and observer-count flags are part of the key, so the same text compiled
	 * under different context settings is cached separately.
	 */
	private record CacheKey(
		String sourceName,
		int lineNumber,
		boolean strictMode,
		boolean generateObserverCount
	) {
		private static CacheKey from(
			Context context,
			String sourceName,
			int lineNumber
		) {
			return new CacheKey(
				sourceName == null ? "unnamed script" : sourceName,
				Math.max(lineNumber, 0),
				context.isStrictMode(),
				context.generateObserverCount
			);
		}
	}
}
