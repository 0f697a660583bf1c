/*
 * Checks ExpressionEvaluator.evaluate for operator precedence and grouping, for letters read as
 * characters of the text, for operands side by side multiplying, and for the cleared sign bit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpressionEvaluatorTest {
	@Test
	public void precedenceAndParenthesesLeftToRight() {
		assertEquals(14, ExpressionEvaluator.evaluate("text", "2+3*4"));
		assertEquals(20, ExpressionEvaluator.evaluate("text", "(2+3)*4"));
		assertEquals(12, ExpressionEvaluator.evaluate("text", "20-5-3"));
		// / and % share a precedence and apply left to right: 20/3 is 6, then 6%4 is 2.
		assertEquals(2, ExpressionEvaluator.evaluate("text", "20/3%4"));
	}

	@Test
	public void lettersAreCharactersOfTheTextAndSideBySideMultiplies() {
		// A is 'a', b is 'b', D wraps round to index 0
		assertEquals('a' + 'b', ExpressionEvaluator.evaluate("abc", "A+b"));
		assertEquals('a', ExpressionEvaluator.evaluate("abc", "D"));
		// The underscore is skipped, so A and B stand side by side and multiply.
		assertEquals('a' * 'b' + 1, ExpressionEvaluator.evaluate("abc", "A_B + 1"));
		assertEquals(2 * 'c' * 5, ExpressionEvaluator.evaluate("abc", "2C(2+3)"));
	}

	@Test
	public void theSignBitIsCleared() {
		// -1 has all bits set, so clearing the sign bit leaves Integer.MAX_VALUE; -5 likewise
		// becomes MAX_VALUE - 4.
		assertEquals(Integer.MAX_VALUE, ExpressionEvaluator.evaluate("text", "0-1"));
		assertEquals(Integer.MAX_VALUE - 4, ExpressionEvaluator.evaluate("text", "0-5"));
	}
}
