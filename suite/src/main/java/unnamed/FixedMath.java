/*
 * Fixed-point arithmetic on plain ints with 12 fractional bits, so 4096 stands for 1.0. fromInt,
 * toInt and parseFixed move values into and out of the format; mul and div widen to long so
 * products do not overflow, and sqrt and the trigonometric functions are built from them.
 */
package unnamed;

public final class FixedMath {

	// --- conversions ---

	public static int toInt(int value) {
		// The arithmetic shift rounds toward negative infinity: toInt(6144) is 1, but
		// toInt(-2048), minus a half, is -1.
		return (value >> 12);
	}

	public static int fromInt(int value) {
		return (value << 12);
	}

	// --- core arithmetic ---

	public static int parseFixed(String value) {
		// Keeps at most four decimals, padding or truncating, and adds (fraction + 1) * 4096 /
		// 10000 with integer division: for "198.1" the integer part gives 811008, the fraction
		// 1000 gives 410, total 811418. A leading '-' makes digits start at index 1 and negates
		// the sum.
		int num, frac, dot, fl;
		String digits;

		// num is 1 for a negative value and marks where the integer digits start
		num = 0;

		if (value.charAt(0) == '-')
			num = 1;

		fl = 0;
		if ((dot = value.indexOf('.')) >= 0) {
			digits = value.substring(dot + 1, value.length());

			while (digits.length() < 4) {
				digits += "0";
			}

			if (digits.length() > 4)
				digits = digits.substring(0, 4);

			fl = Integer.parseInt(digits);
		}
		else {
			dot = value.length();
		}

		frac = 0;
		if (num != dot)
			frac = Integer.parseInt(value.substring(num, dot));

		frac <<= 12;
		fl = ((fl + 1) << 12) / 10000;

		frac += fl;

		if (num == 1)
			frac = -frac;

		return frac;
	}

	public static int mul(int a, int b) {
		long _r;
		_r = (long)a * b;
		_r >>= 12;
		return (int)_r;
	}

	/**
	 * A zero divisor returns 0 instead of throwing. Shifting left 24 and back 12 nets the 12-bit
	 * scale: div(12288, 8192), 3 over 2, gives 6144.
	 */
	public static int div(int a, int b) {
		if (b == 0)
			return 0;

		long r;
		r = (long)a;
		r <<= 24;
		r /= b;
		r >>= 12;
		return (int)r;
	}

	public static int add(int a, int b) {
		return a + b;
	}

	public static int sub(int a, int b) {
		return a - b;
	}

	public static int abs(int a) {
		return (a < 0) ? -a : a;
	}

	// --- sqrt (Newton-Raphson) ---

	private static int sqrtIter(int a, int n) {
		if (a < 0)
			return 0;

		if (a == 0)
			return 0;

		int g;
		g = (a + 4096) >> 1;

		for (int i = 0; i < n; i++) {
			g = (g + div(a, g)) >> 1;
		}

		return (g < 0) ? 0 : g;
	}

	public static int sqrt(int a) {
		return sqrtIter(a, 16);
	}

	// --- trigonometry ---

	private static int coeffs[] = {4096, 11134, 30266, 82270, 223636};

	// angle in radians; converted to degrees, folded into [-90, 90] and approximated by a polynomial
	public static int sin(int a) {
		// 737280, 1474560, 368640 and 1105920 are 180, 360, 90 and 270 in this format; after
		// folding, dividing by 90 leaves a value in [-4096, 4096] for the odd polynomial.
		int t;
		int t2;

		t = mul(a, div(737280, 12868));
		t = t % 1474560;

		if (t < 0)
			t = 1474560 + t;

		if (t >= 368640 && t < 1105920) {
			t = 737280 - t;
		}
		else if (t >= 1105920 && t < 1474560) {
			t = -(1474560 - t);
		}

		t = t / 90;
		t2 = mul(t, t);

		return mul(mul(mul(mul(-18, t2) + 326, t2) - 2646, t2) + 6434, t);
	}

	private static int asin(int x) {
		int r;
		int t;

		if (abs(x) > 4096)
			return 0;

		t = 0;
		if (x < 0) {
			t = 1;
			x = -x;
		}

		r = mul(35, x);
		r = mul(r - 146, x);
		r = mul(r + 347, x);
		r = mul(r - 877, x);
		r = r + 6434;

		r = 6434 - mul(sqrt(4096 - x), r);

		if (t != 0)
			return -r;
		else
			return r;
	}

	public static int cos(int a) {
		return FixedMath.sin(6434 - a);
	}

	public static int acos(int a) {
		return 6434 - asin(a);
	}

	public static int atan(int a) {
		int r;

		r = div(a, sqrt(4096 + mul(a, a)));
		r = asin(r);
		return r;
	}
}
