/*
 * Runs in three stages: the constructor creates and inits the plugins listed in every classpath
 * `kubejs.plugins.txt` and makes the game loader this thread's context loader; `load` then builds
 * a fresh ScriptManager for each ScriptType, preloads that type's files through the
 * ScriptFileInfoMixin handler, registers type wrappers and bindings, runs the scripts and posts
 * `loaded`; `reload` clears plugin caches and repeats `load`. The `firstLoad` flag is shared
 * across passes, and the game is played right after the startup type's scripts. Script,
 * registration and game failures are logged rather than thrown, so one bad script does not stop
 * the rest.
 */
package examples;

import com.weldaza.tsmodify.mixin.EventHandlerContainerMixin;
import com.weldaza.tsmodify.mixin.ScriptFileInfoMixin;

import cpw.mods.modlauncher.TransformingClassLoader;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.event.EventExit;
import dev.latvian.mods.kubejs.event.EventHandlerContainer;
import dev.latvian.mods.kubejs.event.EventResult;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptPackInfo;
import dev.latvian.mods.kubejs.script.ScriptSource;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Plays KubeJS and Mixin for TS Modify on {@code <gameDir>/kubejs}: creates the plugins named in
 * {@code kubejs.plugins.txt}, loads the startup, server and client scripts, fires {@code ServerEvents.loaded};
 * a {@code reload} line on stdin clears the plugins' caches and loads everything again. Plays ModLauncher too: the game's
 * classes ({@code examples.game}) load through its transforming loader, the first time after the startup scripts ran.
 */
public final class KubeJsStart {
	/**
	 * Both handlers are looked up once, during class initialization; a missing handler becomes an
	 * IllegalStateException there, so the class fails to initialize.
	 */
	private static final Method PRELOAD_REDIRECT = mixinHandler(ScriptFileInfoMixin.class,
			"tsmodify$transpileTypeScript", ScriptSource.class, ScriptFileInfo.class);
	private static final Method EVENT_EXIT_REDIRECT = mixinHandler(EventHandlerContainerMixin.class,
			"tsmodify$addListenerSource", EventResult.Type.class, Object.class);

	private final PrintStream out;
	private final List<KubeJSPlugin> plugins = new ArrayList<>();
	/**
	 * Only classes under the `examples.game.` prefix go through this transforming loader; its
	 * parent is this class's own loader.
	 */
	private final TransformingClassLoader gameLoader = new TransformingClassLoader(KubeJsStart.class.getClassLoader(), "examples.game.");
	/**
	 * True only during the first `load` pass; it is copied into each ScriptManager and cleared
	 * when the pass ends.
	 */
	private boolean firstLoad = true;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: KubeJsStart <gameDir>   (scripts in <gameDir>/kubejs; type 'reload' to load again)");
			System.exit(2);
		}
		System.setProperty("kubejs.gameDir", args[0]);
		var start = new KubeJsStart(System.out);
		start.load();
		var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Reads until stdin closes; other lines are ignored, and surrounding spaces are stripped,
		// so "  reload " still reloads.
		for (String line; (line = in.readLine()) != null; ) {
			if (line.strip().equals("reload")) {
				start.reload();
			}
		}
	}

	public KubeJsStart(PrintStream out) throws IOException, ReflectiveOperationException {
		this.out = out;
		// `getResources` returns every copy on the classpath, so plugin lists from several jars
		// add up in classpath order.
		var lists = KubeJsStart.class.getClassLoader().getResources("kubejs.plugins.txt");
		while (lists.hasMoreElements()) {
			try (var in = lists.nextElement().openStream()) {
				// Splitting on "\n" leaves any "\r" for `strip` to remove; only the first token
				// names the class, so "a.B extra" creates `a.B`. A missing class or no-arg
				// constructor escapes the constructor.
				for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
					line = line.strip();
					if (!line.isEmpty() && !line.startsWith("#")) {
						plugins.add((KubeJSPlugin) Class.forName(line.split("\\s+")[0]).getDeclaredConstructor().newInstance());
					}
				}
			}
		}
		// `init` runs only after every listed plugin has been created.
		plugins.forEach(KubeJSPlugin::init);
		Thread.currentThread().setContextClassLoader(gameLoader);
	}

	public void reload() {
		out.println("Reloading scripts");
		plugins.forEach(KubeJSPlugin::clearCaches);
		load();
	}

	public void load() {
		// A new ScriptManager per type and pass means nothing defined by a previous pass's scripts
		// survives in the scope.
		for (ScriptType type : ScriptType.VALUES) {
			var manager = new ScriptManager(type);
			manager.firstLoad = firstLoad;
			manager.canListenEvents = true;
			var scripts = preload(type);

			// Wrappers and bindings are registered before any script runs, so scripts can use them
			// from their first line.
			var typeWrappers = manager.context.getTypeWrappers();
			plugins.forEach(plugin -> plugin.registerTypeWrappers(type, typeWrappers));
			var bindings = new BindingsEvent(manager);
			plugins.forEach(plugin -> plugin.registerBindings(bindings));
			bindings.add("console", new Console(out, type.name));
			// Created for every type, but it is bound only for SERVER, so for other types
			// `postLoaded` finds no handlers.
			var serverEvents = new ServerEvents(manager);
			if (type == ScriptType.SERVER) {
				bindings.add("ServerEvents", serverEvents);
				bindings.add("RecipeFluidInput", new TsmodifyHostParts.RecipeFluidInput());
			}
			bindings.add("Host", TsmodifyHostParts.class);
			bindings.add("ProbeJS", new TsmodifyHostParts.ProbeJS());

			for (ScriptFileInfo info : scripts) {
				var location = info.pack.namespace + ":" + info.file;
				try {
					manager.context.compileString(String.join("\n", info.lines), location, 1, null)
							.exec(manager.context, manager.topLevelScope);
				} catch (Throwable failure) {
					out.println("[ERROR] Error loading KubeJS script " + location + ": " + message(failure));
				}
			}
			// Listening is closed before `postLoaded`, so handlers run only after every script of
			// this type has been executed.
			manager.canListenEvents = false;
			if (type == ScriptType.STARTUP) {
				try {
					// Only a RuntimeException is caught here; other throwables leave `load`.
					TsmodifyHostParts.registerFluids(out);
				} catch (RuntimeException failure) {
					out.println("[ERROR] Forge registration failed: " + message(failure));
				}
			}
			serverEvents.postLoaded();
			out.println("Loaded " + scripts.size() + " " + type.name + " script(s)");
			if (type == ScriptType.STARTUP) {
				playGame();
			}
		}
		firstLoad = false;
	}

	/** The game runs its own code, loaded through ModLauncher's transforming loader. */
	@SuppressWarnings("unchecked")
	private void playGame() {
		// `examples.game.Market` must have a no-arg constructor and implement Consumer of
		// PrintStream; otherwise the failure is logged like any other.
		try {
			((Consumer<PrintStream>) gameLoader.loadClass("examples.game.Market").getDeclaredConstructor().newInstance()).accept(out);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			out.println("[ERROR] The game failed: " + message(failure));
		}
	}

	/** ScriptFileInfo.preload with ScriptFileInfoMixin applied: the redirect handler reads the lines. */
	private List<ScriptFileInfo> preload(ScriptType type) {
		var scripts = new ArrayList<ScriptFileInfo>();
		// A type without a directory contributes no scripts.
		if (!Files.isDirectory(type.path)) {
			return scripts;
		}
		// The pack's namespace is the last segment of the type's directory path.
		var pack = new ScriptPackInfo(type.path.getFileName().toString());
		ScriptSource.FromPath source = info -> type.path.resolve(info.file);
		try (Stream<Path> files = Files.walk(type.path)) {
			for (Path path : files.filter(Files::isRegularFile).sorted().toList()) {
				// Backslashes become slashes so ids match on every platform: "sub\a.ts" becomes
				// "sub/a.ts".
				var file = type.path.relativize(path).toString().replace('\\', '/');
				// "main.ts" and "a.js" are kept, while "types.d.ts" and "notes.txt" are skipped.
				if (!(file.endsWith(".js") || file.endsWith(".ts")) || file.endsWith(".d.ts")) {
					continue;
				}
				var info = new ScriptFileInfo(pack, file);
				try {
					// An empty anonymous subclass supplies an instance to invoke the handler on;
					// only its `file` field is set.
					var mixin = new ScriptFileInfoMixin() {
					};
					mixin.file = info.file;
					@SuppressWarnings("unchecked")
					var lines = (List<String>) callMixin(PRELOAD_REDIRECT, mixin, source, info);
					info.lines = lines;
					scripts.add(info);
				} catch (Throwable failure) {
					out.println("[ERROR] Failed to pre-load script file " + pack.namespace + ":" + file + ": " + message(failure));
				}
			}
		} catch (IOException failure) {
			// If listing fails, the scripts gathered so far are still returned.
			out.println("[ERROR] Failed to list " + type.path + ": " + failure);
		}
		return scripts;
	}

	private static Method mixinHandler(Class<?> mixin, String name, Class<?>... parameters) {
		try {
			var method = mixin.getDeclaredMethod(name, parameters);
			// Made accessible so `invoke` works whatever the handler's declared access.
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object callMixin(Method handler, Object mixin, Object... args) throws Throwable {
		try {
			return handler.invoke(mixin, args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets callers catch the handler's own exception instead of the reflection
			// wrapper.
			throw e.getCause();
		}
	}

	/** What KubeJS's log shows: the message, of the Java exception when Rhino wrapped one. */
	private static String message(Throwable failure) {
		// For example, a WrappedException around an IOException with message "x" is shown as "x";
		// without a message, the exception's own string is used, followed by its cause if there is
		// one.
		var shown = failure instanceof org.mozilla.javascript.WrappedException wrapped ? wrapped.getWrappedException() : failure;
		if (shown.getMessage() != null) {
			return shown.getMessage();
		}
		return shown.getCause() == null ? shown.toString() : shown + ": " + shown.getCause();
	}

	/** KubeJS's console binding. */
	public static final class Console {
		private final PrintStream out;
		private final String type;

		Console(PrintStream out, String type) {
			this.out = out;
			this.type = type;
		}

		public void info(Object message) {
			out.println("[INFO] [" + type + "] " + message);
		}

		/**
		 * `log` prints the same INFO line as `info`.
		 */
		public void log(Object message) {
			info(message);
		}

		public void warn(Object message) {
			out.println("[WARN] [" + type + "] " + message);
		}

		public void error(Object message) {
			out.println("[ERROR] [" + type + "] " + message);
		}
	}

	/** A script-side event handler. */
	public interface Handler {
		void onEvent(Object event);
	}

	/** KubeJS's ServerEvents group with its {@code loaded} event; handlers run as EventHandlerContainer.handle does. */
	public final class ServerEvents {
		private final ScriptManager manager;
		private final List<EventHandlerContainer> containers = new ArrayList<>();
		private final List<Handler> handlers = new ArrayList<>();

		ServerEvents(ScriptManager manager) {
			this.manager = manager;
		}

		public void loaded(Handler handler) {
			// A one-element array receives the script line number from
			// `getSourcePositionFromStack`.
			int[] line = new int[1];
			var source = Context.getSourcePositionFromStack(manager.context, line);
			// Containers and handlers are appended together, so equal indices pair each handler
			// with the source and line where it was registered.
			containers.add(new EventHandlerContainer(source, line[0]));
			handlers.add(handler);
		}

		void postLoaded() {
			for (int i = 0; i < handlers.size(); i++) {
				try {
					handle(containers.get(i), handlers.get(i));
				} catch (EventExit exit) {
					out.println("[ERROR] Error in 'ServerEvents.loaded': "
							+ (exit.value instanceof Throwable t ? message(t) : exit.value));
				}
			}
		}

		/** EventHandlerContainer.handle with EventHandlerContainerMixin applied: the redirect handler makes the exit. */
		private void handle(EventHandlerContainer container, Handler handler) {
			try {
				// The handler receives this ServerEvents object as its event.
				handler.onEvent(this);
			} catch (Throwable thrown) {
				var mixin = new EventHandlerContainerMixin() {
				};
				mixin.source = container.source;
				mixin.line = container.line;
				try {
					// The mixin handler builds the EventExit that is thrown; unchecked throwables
					// from the call pass through unchanged, and checked ones are wrapped in
					// IllegalStateException.
					throw (EventExit) callMixin(EVENT_EXIT_REDIRECT, mixin, EventResult.Type.ERROR, thrown);
				} catch (RuntimeException | Error e) {
					throw e;
				} catch (Throwable e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
