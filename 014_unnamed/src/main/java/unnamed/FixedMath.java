/*
 * Integer fixed-point arithmetic with 12 fractional bits, where 1.0 is 4096. It provides
 * conversions, string parsing, multiply and divide widened to long, a Newton square root and
 * polynomial sine and cosine style approximations built on them.
 */
package unnamed;

public final class FixedMath
{
    private static int[] coefficients;

    /**
     * Arithmetic shift floors toward negative infinity, so −0.5 (−2048) becomes −1.
     */
    public static int toInt(final int n) {
        return n >> 12;
    }

    /**
     * There is no range check. Magnitudes of 524288 or more overflow.
     */
    public static int toFixed(final int n) {
        return n << 12;
    }

    public static int parseFixed(final String s) {
        int negative = 0;
        if (s.charAt(0) == '-') {
            negative = 1;
        }
        // "-1" makes the fraction term zero when there is no decimal point
        String fraction = "-1";
        int dot;
        if ((dot = s.indexOf(46)) >= 0) {
            String str;
            // The fraction is padded or cut to exactly four digits. "198.1" gives "1000", and
            // 1001·4096/10000 = 410, so the result is 811008 + 410 = 811418.
            for (str = s.substring(dot + 1, s.length()); str.length() < 4; str = str + "0") {}
            if (str.length() > 4) {
                str = str.substring(0, 4);
            }
            fraction = str;
        }
        else {
            dot = s.length();
        }
        int int1 = 0;
        // Allows strings like ".5" or "-.5" that have no integer digits before the dot.
        if (dot != negative) {
            int1 = Integer.parseInt(s.substring(negative, dot));
        }
        // The integer part is built without its sign, and the sign is applied afterwards to the
        // whole value.
        int n2 = (int1 << 12) + (Integer.parseInt(fraction) + 1 << 12) / 10000;
        if (negative == 1) {
            n2 = -n2;
        }
        return n2;
    }

    public static int multiply(final int n, final int n2) {
        // The long product keeps the full 64-bit result before the 12-bit shift.
        return (int)(n * (long)n2 >> 12);
    }

    public static int divide(final int n, final int n2) {
        if (n2 == 0) {
            return 0;
        }
        // Shifting left by 24 and then right by 12 keeps the extra precision through the division.
        // divide(4096, 8192) returns 2048. A zero divisor returns 0 instead of throwing.
        return (int)(((long)n << 24) / n2 >> 12);
    }

    public static int add(final int n, final int n2) {
        return n + n2;
    }

    public static int subtract(final int n, final int n2) {
        return n - n2;
    }

    public static int abs(final int n) {
        return (n < 0) ? (-n) : n;
    }

    private static int newtonSqrt(final int n, final int n2) {
        int n3;
        if (n < 0) {
            n3 = 0;
        }
        else if (n == 0) {
            n3 = 0;
        }
        else {
            // Starting guess is (n + 1.0)/2. Each loop does one Newton step, guess = (guess +
            // n/guess)/2. For n = 4.0 the guesses go 2.5, about 2.05, and on toward 2.0.
            n3 = n + 4096 >> 1;
            for (int n4 = 0; n4 < n2; ++n4) {
                n3 = (n3 + divide(n, n3) >> 1);
            }
            if (n3 < 0) {
                n3 = 0;
            }
        }
        return n3;
    }

    public static int sqrt(final int n) {
        return newtonSqrt(n, 16);
    }

    public static int sinDegrees(final int n) {
        int n2;
        // The input is scaled by 737280/12868 and reduced modulo 1474560 into a non-negative
        // range.
        if ((n2 = multiply(n, divide(737280, 12868)) % 1474560) < 0) {
            n2 += 1474560;
        }
        int n3 = n2;
        // Values in the middle half are mirrored and values in the last quarter are made negative,
        // so n3 lies within ±368640 before the odd polynomial in n3/90.
        if (n2 >= 368640 && n2 < 1105920) {
            n3 = 737280 - n2;
        }
        else if (n2 >= 1105920 && n2 < 1474560) {
            n3 = -(1474560 - n2);
        }
        final int n4 = n3 / 90;
        final int sq = multiply(n4, n4);
        return multiply(multiply(multiply(multiply(-18, sq) + 326, sq) - 2646, sq) + 6434, n4);
    }

    private static int cosApprox(final int n) {
        // Inputs outside ±1.0 return 0. The sign of the input is carried over to the result.
        if (abs(n) > 4096) {
            return 0;
        }
        final int n2 = (n < 0) ? 1 : 0;
        int n3;
        if ((n3 = n) < 0) {
            n3 = -n;
        }
        final int n4 = 6434 - multiply(sqrt(4096 - n3), multiply(multiply(multiply(multiply(35, n3) - 146, n3) + 347, n3) - 877, n3) + 6434);
        return (n2 != 0) ? (-n4) : n4;
    }

    public static int cosineOfAngle(final int n) {
        return sinDegrees(6434 - n);
    }

    public static int sinApprox(final int n) {
        return 6434 - cosApprox(n);
    }

    public static int arcTangentApprox(final int n) {
        // The input is divided by sqrt(1 + n²) to bring it near −1..1 before cosApprox.
        return cosApprox(divide(n, sqrt(4096 + multiply(n, n))));
    }

    static {
        FixedMath.coefficients = new int[] { 4096, 11134, 30266, 82270, 223636 };
    }
}
