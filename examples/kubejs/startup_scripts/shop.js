// KubeJS mixin API: hooks into examples.game.Shop, a game class that loads only after the startup scripts ran.
const Shop = 'examples.game.Shop';

function attempt(what, register) {
	try {
		register();
		console.warn(what + ': registered');
	} catch (e) {
		console.error(what + ' refused: ' + e.message);
	}
}

// 1. Each hook
KubeJSMixin.before(Shop, 'price', '(Ljava/lang/String;I)I',
	inv => console.info(`before price: receiver ${inv.getReceiver()}, arguments ${inv.getArgument(0)}, ${inv.getArgument(1)}`));
KubeJSMixin.after(Shop, 'price', '(Ljava/lang/String;I)I', inv => console.info(`after price: returned ${inv.getReturnValue()}`));
KubeJSMixin.cancellableBefore(Shop, 'sell', '(Ljava/lang/String;I)Z', inv => {
	if (inv.getArgument(0) == 'diamond') {
		inv.setReturnValue(false);
		inv.cancel();
	}
});
KubeJSMixin.replace(Shop, 'describe', '()Ljava/lang/String;', inv => inv.setReturnValue('closed for today'));
KubeJSMixin.modifyArgs(Shop, 'discount', '(II)I', inv => inv.setArgument(1, 50));
KubeJSMixin.modifyReturnValue(Shop, 'total', '(J)J', inv => inv.setReturnValue(inv.getReturnValue() * 2));
KubeJSMixin.redirect(Shop, 'greet', '(Ljava/lang/String;)Ljava/lang/String;', 'java.lang.String', 'trim', '()Ljava/lang/String;',
	inv => inv.setReturnValue(String(inv.getInstructionReceiver()).trim().toUpperCase()));
KubeJSMixin.modifyArg(Shop, 'stack', '(I)I', 'java.lang.Math', 'min', '(II)I', 1, inv => inv.setValue(16));
KubeJSMixin.modifyVariable(Shop, 'weight', '(J)J', 3, 'J', 'STORE', inv => inv.setValue(inv.getValue() + 1));
KubeJSMixin.modifyVariable(Shop, 'tax', '(D)D', 1, 'D', 'LOAD', inv => inv.setValue(100));
KubeJSMixin.modifyReturnValue(Shop, 'grade', '(I)C', inv => inv.setReturnValue('S'));

// 2. The registration
const watcher = KubeJSMixin.after(Shop, 'stock', '()I', inv => console.info('after stock: this must not run'));
console.info(`registration ${watcher.getId()}: active ${watcher.isActive()}, state ${watcher.getState()}`);
console.info(`disable() = ${watcher.disable()}, now active ${watcher.isActive()}, state ${watcher.getState()}`);

// 3. Refusals, and a callback that throws
attempt('a JDK class', () => KubeJSMixin.before('java.lang.String', 'trim', '()Ljava/lang/String;', inv => {}));
attempt('a constructor', () => KubeJSMixin.before(Shop, '<init>', '(Ljava/lang/String;)V', inv => {}));
attempt('a malformed descriptor', () => KubeJSMixin.before(Shop, 'price', '(Ljava/lang/String;I', inv => {}));
attempt('argument index 5', () => KubeJSMixin.modifyArg(Shop, 'stack', '(I)I', 'java.lang.Math', 'min', '(II)I', 5, inv => {}));
const market = Packages.examples.game.Market;
attempt('a class that has already loaded (' + market + ')', () => KubeJSMixin.before('examples.game.Market', 'accept', '(Ljava/io/PrintStream;)V', inv => {}));
const failing = KubeJSMixin.before(Shop, 'stock', '()I', inv => { throw new Error('the stock book is missing'); });
console.info(`failing hook ${failing.getId()}: state ${failing.getState()}`);
