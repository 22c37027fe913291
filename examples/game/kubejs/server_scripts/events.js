console.info("Hello from JavaScript");
ServerEvents.loaded(event => console.info("server loaded"));
ServerEvents.loaded(event => {
	throw new Error("a handler failed");
});
