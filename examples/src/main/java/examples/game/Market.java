/*
 * Builds one Shop for the owner "Alex", calls each of its methods once with fixed arguments and
 * prints each result on a [GAME] line, so the output shows what Shop returns when the game calls
 * it.
 */
package examples.game;

import java.io.PrintStream;
import java.util.function.Consumer;

/** The game's use of {@link Shop}: calls each of its methods and prints what they return. */
public class Market implements Consumer<PrintStream> {
	@Override
	public void accept(PrintStream out) {
		var shop = new Shop("Alex");
		out.println("[GAME] shop.price(\"apple\", 3) = " + shop.price("apple", 3));
		// Java evaluates the concatenation left to right, so stock() is read after the sale; with
		// Shop as shown, 10 - 4 leaves 6.
		out.println("[GAME] shop.sell(\"apple\", 4) = " + shop.sell("apple", 4) + ", stock = " + shop.stock());
		// This sale starts from the stock the previous line left, so these lines must keep their
		// order.
		out.println("[GAME] shop.sell(\"diamond\", 1) = " + shop.sell("diamond", 1) + ", stock = " + shop.stock());
		out.println("[GAME] shop.describe() = " + shop.describe());
		out.println("[GAME] shop.discount(200, 10) = " + shop.discount(200, 10));
		out.println("[GAME] shop.total(7) = " + shop.total(7));
		out.println("[GAME] shop.greet(\"  steve  \") = " + shop.greet("  steve  "));
		out.println("[GAME] shop.stack(100) = " + shop.stack(100));
		out.println("[GAME] shop.weight(3) = " + shop.weight(3));
		out.println("[GAME] shop.tax(50.0) = " + shop.tax(50.0));
		out.println("[GAME] shop.grade(80) = " + shop.grade(80));
	}
}
