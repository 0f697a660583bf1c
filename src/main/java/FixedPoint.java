/**
 * A fixed-point number for the cycle arithmetic. The value is held in a long as a multiple of
 * 2^-24, so no float or double is needed (CLDC 1.0).
 */
public class FixedPoint {
	/**
	 * One whole unit is 1 << 24 = 16777216 in value.
	 */
	private static final int FRACTION_BITS = 24;

	/** pi, rounded to the nearest multiple of 2^-24 */
	public static final FixedPoint PI = new FixedPoint(0);
	static {
		PI.value = 52707179L;
	}

	private long value;

	/**
	 * Creates the whole number n.
	 */
	public FixedPoint(long n) {
		// Shifting by 24 turns n into the raw form: 3 becomes 50331648.
		value = n << FRACTION_BITS;
	}

	/**
	 * Creates a copy of other.
	 */
	public FixedPoint(FixedPoint other) {
		value = other.value;
	}

	/**
	 * Multiplies by the whole number n.
	 */
	public void multiplyRaw(long n) {
		// A raw value times a plain whole number keeps its scale, so no shift is needed.
		value *= n;
	}

	/**
	 * Multiplies by the whole number n.
	 */
	public void multiplyByInt(int n) {
		multiplyRaw(n);
	}

	/**
	 * Divides by the whole number n.
	 */
	public void divideByInt(int n) {
		value /= n;
	}

	/**
	 * Multiplies by another fixed-point value.
	 */
	public void multiply(FixedPoint other) {
		// The raw product carries 48 fraction bits and the shift drops 24 of them; that product
		// must fit in a long.
		value = (value * other.value) >> FRACTION_BITS;
	}

	/**
	 * Replaces the value, an angle in radians, by its sine.
	 */
	public void sin() {
		// Bring the angle into -pi..pi, then into -pi/2..pi/2, where sin(x) = sin(pi - x) keeps
		// the Taylor series short.
		long x = value % (2 * PI.value);
		// Java's % keeps the dividend's sign, so x first lies strictly between -2π and 2π, and the
		// folding brings it into -π..π.
		if(x > PI.value){
			x -= 2 * PI.value;
		} else if(x < -PI.value){
			x += 2 * PI.value;
		}
		if(x > PI.value / 2){
			x = PI.value - x;
		} else if(x < -PI.value / 2){
			x = -PI.value - x;
		}
		long square = (x * x) >> FRACTION_BITS;
		long term = x;
		long sum = x;
		// x - x^3/3! + x^5/5! - ... up to x^15/15!
		for(int i = 2; i < 16; i += 2){
			// Each term comes from the previous one times x² divided by i(i+1), with the sign
			// flipped; i = 2 turns x into -x³/6.
			term = -((term * square) >> FRACTION_BITS) / (i * (i + 1));
			sum += term;
		}
		value = sum;
	}

	/**
	 * Replaces the value, an angle in radians, by its cosine.
	 */
	public void cos() {
		// cos(x) equals sin(x + π/2).
		value += PI.value / 2;
		sin();
	}

	/**
	 * Returns the nearest whole number.
	 */
	public long round() {
		// Adding half a unit (1 << 23) before the arithmetic shift rounds halves up: -0.5 becomes
		// 0.
		return (value + (1L << (FRACTION_BITS - 1))) >> FRACTION_BITS;
	}
}
