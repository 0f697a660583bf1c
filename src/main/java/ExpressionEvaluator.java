/**
 * Evaluates the integer expression that registration codes are checked against. Letters in the
 * expression stand for characters of a text, so the result depends on both.
 */
public class ExpressionEvaluator {
	private final String text;
	private final String expression;
	/**
	 * Index of the next unread character of expression; every parsing method shares it and moves
	 * it forward, so an instance evaluates once.
	 */
	private int position = 0;

	private ExpressionEvaluator(String text, String expression) {
		this.text = text;
		this.expression = expression;
	}

	/**
	 * Evaluates the expression for the text. Whole numbers, + - * / % and parentheses follow the
	 * usual precedence, left to right, in int arithmetic. A letter, in either case, stands for the
	 * character code of text at its place in the alphabet (A is 0), modulo the text's length. Two
	 * operands side by side multiply. Any other character is skipped.
	 *
	 * @param text the text the letters are read from
	 * @param expression the expression
	 * @return the result with its sign bit cleared, so never -1
	 */
	public static int evaluate(String text, String expression) {
		// Masking with 0x7FFFFFFF clears the sign bit: "0-1" gives -1, which becomes
		// Integer.MAX_VALUE.
		return new ExpressionEvaluator(text, expression).sum() & 0x7FFFFFFF;
	}

	/**
	 * Skips the characters that are no part of the expression and returns the next one, or 0 at
	 * the end.
	 */
	private char next() {
		// The character found is not consumed; a caller must increment position itself, so two
		// calls in a row return the same character.
		for(; position < expression.length(); position++){
			char c = expression.charAt(position);
			if(isOperandStart(c) || "+-*/%)".indexOf(c) >= 0){
				return c;
			}
		}
		// 0 matches no operator, so it ends the loops in sum and product.
		return 0;
	}

	private static boolean isOperandStart(char c) {
		return Character.isDigit(c) || c == '(' || isLetter(c);
	}

	private static boolean isLetter(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	private int sum() {
		int result = product();
		// The loop stops at any other character, such as ')' or the end, and leaves it for the
		// caller; "20-5-3" gives 15, then 12.
		for(char c = next(); c == '+' || c == '-'; c = next()){
			position++;
			if(c == '+'){
				result += product();
			} else {
				result -= product();
			}
		}
		return result;
	}

	private int product() {
		int result = operand();
		// An operand start with no operator before it multiplies: for text "abc", "2C(2+3)" gives
		// 2*'c'*5.
		for(char c = next(); isOperandStart(c) || "*/%".indexOf(c) >= 0; c = next()){
			if(isOperandStart(c)){
				// side by side: multiply
				result *= operand();
				continue;
			}
			position++;
			if(c == '*'){
				result *= operand();
			} else if(c == '/'){
				// Int division truncates toward zero, and a zero divisor throws
				// ArithmeticException, as % does too.
				result /= operand();
			} else {
				result %= operand();
			}
		}
		return result;
	}

	private int operand() {
		char c = next();
		if(c == '('){
			position++;
			int result = sum();
			// next() skips ignored characters, so the increment that follows consumes the
			// character that ended the inner sum.
			next();
			// the closing parenthesis
			position++;
			return result;
		}
		if(isLetter(c)){
			position++;
			// For text "abc", 'D' gives index 3 % 3 = 0, so 'a'; an empty text makes the modulo
			// throw ArithmeticException.
			return text.charAt((Character.toUpperCase(c) - 'A') % text.length());
		}
		// Reached for digits. If no digit is here the substring is empty and parseInt throws
		// NumberFormatException, as it does for numbers beyond int.
		int start = position;
		while(position < expression.length() && Character.isDigit(expression.charAt(position))){
			position++;
		}
		return Integer.parseInt(expression.substring(start, position));
	}
}
