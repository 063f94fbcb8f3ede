package unnamed;

/**
 * A 2D vector in FixedMath 20.12 units.
 */
public final class Vector2 {

	public int x;

	public int y;

	public Vector2() {
	}

	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(Vector2 v) {
		x = v.x;
		y = v.y;
	}

	/** Fixed-point magnitude. */
	public final int length() {
		return FixedMath.sqrt(FixedMath.mul(x, x) + FixedMath.mul(y, y));
	}

	/** Fixed-point distance between two points. */
	public static int distance(Vector2 a, Vector2 b) {
		Vector2 d = new Vector2(FixedMath.sub(a.x, b.x), FixedMath.sub(a.y, b.y));
		return d.length();
	}

	public static int delta(Vector2 a, Vector2 b) {
		return distance(a, b);
	}

	/** The unsigned angle between the two directions, in whole degrees (0..180). */
	public final int angleTo(Vector2 v) {
		int len = FixedMath.mul(length(), v.length());
		if (len == 0) {
			return 0;
		}
		int cos = FixedMath.div(FixedMath.mul(x, v.x) + FixedMath.mul(y, v.y), len);
		return FixedMath.toInt(FixedMath.div(FixedMath.mul(FixedMath.acos(cos), FixedMath.fromInt(180)), 12868));
	}
}
