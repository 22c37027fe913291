package demo.mixin;

/** A class the tests hook; it loads only through the transforming loader, after the hooks are registered. */
public class Calculator {
	private final String name;

	public Calculator(String name) {
		this.name = name;
	}

	public int add(int a, int b) {
		return a + b;
	}

	public int sub(int a, int b) {
		return a - b;
	}

	public int mul(int a, int b) {
		// An int overflow wraps silently.
		return a * b;
	}

	public int div(int a, int b) {
		// Throws ArithmeticException when b is 0.
		return a / b;
	}

	public long square(long x) {
		return x * x;
	}

	public String greet(String who) {
		// Throws NullPointerException on a null who.
		return "Hello, ".concat(who.trim());
	}

	public int clamp(int value) {
		// Caps only from above; anything under 100 passes unchanged.
		return Math.min(value, 100);
	}

	public long scaled(long x) {
		long result = x * 10;
		return result;
	}

	public double half(double value) {
		double result = value / 2;
		return result;
	}

	@Override
	public String toString() {
		return name;
	}
}
