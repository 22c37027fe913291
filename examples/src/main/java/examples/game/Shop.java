package examples.game;

/**
 * A game class for the KubeJS mixin API: it loads through ModLauncher's loader only after the startup scripts ran,
 * so their hooks are written into it.
 */
public class Shop {
	private final String owner;
	private int stock = 10;

	public Shop(String owner) {
		this.owner = owner;
	}

	public int price(String item, int count) {
		return count * 5;
	}

	public boolean sell(String item, int count) {
		// Stock is not checked, so it can go below zero, and sell returns true either way.
		stock -= count;
		return true;
	}

	public int stock() {
		return stock;
	}

	public String describe() {
		return owner + "'s shop";
	}

	public int discount(int price, int percent) {
		// Integer division truncates: discount(99, 10) is 99 - 990 / 100 = 99 - 9 = 90.
		return price - price * percent / 100;
	}

	public long total(long amount) {
		return amount * 3;
	}

	public String greet(String who) {
		return "Welcome, ".concat(who.trim());
	}

	public int stack(int count) {
		// Caps at 64, so stack(100) is 64 and stack(5) is 5.
		return Math.min(count, 64);
	}

	public long weight(long count) {
		long grams = count * 10;
		return grams;
	}

	public double tax(double price) {
		double tax = price / 10;
		return tax;
	}

	public char grade(int score) {
		// A score of exactly 50 gets 'B'.
		return score > 50 ? 'A' : 'B';
	}

	@Override
	public String toString() {
		return owner;
	}
}
