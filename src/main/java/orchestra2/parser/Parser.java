/*
 * Compiles an expression string into a tree of Expr by recursive descent. sum calls product,
 * product calls unary, unary calls primary, and primary calls sum again inside parentheses or a
 * function's argument. A single cursor p moves through the string, and peek skips white space
 * before each token. Variables are looked up in the VarGroup once, at compile time, so value reads
 * their current values on each call; fold replaces any subtree that reads no variable with its
 * number.
 */
package orchestra2.parser;

import java.util.Set;

/**
 * Compiles expressions of numbers, variables, + - * / ^ (right-associative), unary minus,
 * parentheses, log (base 10) and exp. A variable is a plain name or any name in braces: {H+.logact}.
 */
public class Parser {

	/** A compiled expression: a number, a variable, or an operation on one or two expressions. */
	public static class Expr {
		final double number;
		final Var var;
		/**
		 * 'n' is a number, 'v' a variable, '~' unary minus, 'l' log10 and 'e' exp; otherwise it is
		 * the operator's own character, and value treats any unmatched op as ^.
		 */
		final char op;
		final Expr a, b;

		Expr(double number, Var var, char op, Expr a, Expr b) {
			this.number = number;
			this.var = var;
			this.op = op;
			this.a = a;
			this.b = b;
		}

		public double value() {
			switch (op) {
				case 'n': return number;
				case 'v': return var.getValue();
				case '~': return -a.value();
				case 'l': return Math.log10(a.value());
				case 'e': return Math.exp(a.value());
				case '+': return a.value() + b.value();
				case '-': return a.value() - b.value();
				case '*': return a.value() * b.value();
				case '/': return a.value() / b.value();
				default: return Math.pow(a.value(), b.value());
			}
		}

		/** @return this expression with every part that reads no variable folded into a number */
		Expr fold() {
			if (op == 'n' || op == 'v') {
				return this;
			}
			Expr fa = a.fold(), fb = b == null ? null : b.fold();
			Expr folded = new Expr(0, null, op, fa, fb);
			// Example: (1+2)*x folds 1+2 into the number 3 but keeps the product, because x stays
			// a 'v' node.
			if (fa.op == 'n' && (fb == null || fb.op == 'n')) {
				return number(folded.value());
			}
			return folded;
		}

		/** adds the variables that this expression reads */
		public void readVariables(Set<Var> vars) {
			if (var != null) {
				vars.add(var);
			}
			if (a != null) {
				a.readVariables(vars);
			}
			if (b != null) {
				b.readVariables(vars);
			}
		}
	}

	private final String s;
	private final VarGroup vars;
	private int p = 0;

	private Parser(String s, VarGroup vars) {
		this.s = s;
		this.vars = vars;
	}

	/** evaluates an expression without variables */
	public static double evaluate(String expression) throws ParserException {
		return parse(expression, null).value();
	}

	/** compiles an expression whose variables are looked up in vars */
	public static Expr parse(String expression, VarGroup vars) throws ParserException {
		Parser parser = new Parser(expression, vars);
		Expr e = parser.sum();
		// Text left over after a full sum, such as the ')' in "1)", is an error rather than being
		// ignored.
		if (parser.peek() != 0) {
			throw parser.error("Unexpected '" + parser.peek() + "'");
		}
		return e;
	}

	private static Expr number(double d) {
		return new Expr(d, null, 'n', null, null);
	}

	private ParserException error(String message) {
		return new ParserException(message + " at position " + p + " in: " + s);
	}

	/** @return the next character that is not white space, or 0 at the end */
	private char peek() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
			p++;
		}
		return p < s.length() ? s.charAt(p) : 0;
	}

	private Expr sum() throws ParserException {
		Expr e = product();
		// Building the tree left to right makes 8-2-1 evaluate as (8-2)-1 = 5.
		for (char c = peek(); c == '+' || c == '-'; c = peek()) {
			p++;
			e = new Expr(0, null, c, e, product());
		}
		return e;
	}

	private Expr product() throws ParserException {
		Expr e = unary();
		for (char c = peek(); c == '*' || c == '/'; c = peek()) {
			p++;
			e = new Expr(0, null, c, e, unary());
		}
		return e;
	}

	private Expr unary() throws ParserException {
		char c = peek();
		if (c == '-' || c == '+') {
			p++;
			Expr e = unary();
			// Unary minus binds looser than ^, so -2^2 parses as -(2^2) = -4.
			return c == '-' ? new Expr(0, null, '~', e, null) : e;
		}
		Expr e = primary();
		if (peek() == '^') {
			p++;
			// The right side is parsed by unary, which can take another ^, so 2^3^2 is 2^(9) =
			// 512, and 2^-1 is accepted.
			return new Expr(0, null, '^', e, unary());
		}
		return e;
	}

	private Expr primary() throws ParserException {
		char c = peek();
		if (c == '(') {
			p++;
			Expr e = sum();
			expect(')');
			return e;
		}
		if (Character.isDigit(c) || c == '.') {
			int start = p;
			while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
				p++;
			}
			// An exponent is read right after the digits, so 1e-3 is one number; a malformed
			// result such as "1e" fails in parseDouble and becomes a Bad number error.
			if (p < s.length() && (s.charAt(p) == 'e' || s.charAt(p) == 'E')) {
				p++;
				if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
					p++;
				}
				while (p < s.length() && Character.isDigit(s.charAt(p))) {
					p++;
				}
			}
			try {
				return number(Double.parseDouble(s.substring(start, p)));
			} catch (NumberFormatException e) {
				throw error("Bad number " + s.substring(start, p));
			}
		}
		String name;
		if (c == '{') {
			int end = s.indexOf('}', p);
			if (end < 0) {
				throw error("Missing '}'");
			}
			// Braces admit names that a plain name cannot hold, such as H+.logact; the first '}'
			// ends the name, so braces do not nest.
			name = s.substring(p + 1, end);
			p = end + 1;
		} else if (Character.isLetter(c) || c == '_') {
			int start = p;
			while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '.')) {
				p++;
			}
			name = s.substring(start, p);
			if (peek() == '(') {
				if (!name.equals("log") && !name.equals("exp")) {
					throw error("Unknown function " + name);
				}
				p++;
				Expr arg = sum();
				expect(')');
				return new Expr(0, null, name.charAt(0), arg, null);
			}
		} else {
			throw error(c == 0 ? "Unexpected end" : "Unexpected '" + c + "'");
		}
		// Without a VarGroup, as in evaluate, every name is an unknown variable.
		Var v = vars == null ? null : vars.get(name);
		if (v == null) {
			throw error("Unknown variable " + name);
		}
		return new Expr(0, v, 'v', null, null);
	}

	private void expect(char c) throws ParserException {
		if (peek() != c) {
			throw error("Expected '" + c + "'");
		}
		p++;
	}
}
