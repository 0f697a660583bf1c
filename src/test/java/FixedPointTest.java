/*
 * Calls BioR's computeCycleValue and computeCycleTrend by reflection with a null receiver, so they
 * run as static methods. For every day from -(n-1) to n-1 of each cycle length, their results are
 * compared with 100 times the double-precision sine and cosine.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.Test;

/**
 * The cycle arithmetic, through BioR's own steps, at every position of the three cycles.
 */
public class FixedPointTest {
	@Test
	public void cycleValuesAndTrendsRoundTheSineAndCosine() throws Exception {
		Method value = BioR.class.getDeclaredMethod("computeCycleValue", Date.class, Date.class, int.class);
		Method trend = BioR.class.getDeclaredMethod("computeCycleTrend", Date.class, Date.class, int.class);
		value.setAccessible(true);
		trend.setAccessible(true);
		Date birth = new Date(0);
		int[] lengths = {23, 28, 33};
		for(int i = 0; i < lengths.length; i++){
			int n = lengths[i];
			// negative positions are dates before the birth date
			for(int k = -(n - 1); k < n; k++){
				// With birth at time 0, day k lies exactly k whole days after it.
				Date day = new Date(k * 86400000L);
				double angle = 2 * Math.PI * k / n;
				String at = k + " of " + n;
				// The 0.51 tolerance allows for rounding to a whole number plus the small
				// fixed-point error.
				assertEquals(at, 100 * Math.sin(angle), (Long) value.invoke(null, birth, day, n), 0.51);
				assertEquals(at, 100 * Math.cos(angle), (Long) trend.invoke(null, birth, day, n), 0.51);
			}
		}
		// the example in computeCycleValue's comment
		Date day1000 = new Date(1000 * 86400000L);
		// 1000 days is 43 cycles of 23 plus 11, so the angle is 2π·11/23, about 3.005 rad. Its
		// sine is about 0.136, which rounds to 14, and its cosine is about -0.991, which rounds to
		// -99.
		assertEquals(14L, value.invoke(null, birth, day1000, 23));
		assertEquals(-99L, trend.invoke(null, birth, day1000, 23));
	}
}
