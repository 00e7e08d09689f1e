/*
 * Checks Parser.evaluate on precedence, functions and malformed input, and Parser.parse with a
 * VarGroup holding variables, a synonym and expressions that depend on one another.
 */
package orchestra2.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;

import orchestra2.kernel.OrchestraReader;

import org.junit.jupiter.api.Test;

class ParserTest {

	@Test
	void precedenceAndAssociativity() throws Exception {
		assertEquals(7, Parser.evaluate("1 + 2 * 3"));
		// Division is left-associative (4/2/1 = 2), power is right-associative (2^(3^2) = 512),
		// and unary minus binds looser than ^.
		assertEquals(-1, Parser.evaluate("1 - 4 / 2 / 1"));
		assertEquals(512, Parser.evaluate("2 ^ 3 ^ 2"));
		assertEquals(-4, Parser.evaluate("-2^2"));
		assertEquals(0.5, Parser.evaluate("2^-1"));
		assertEquals(9, Parser.evaluate("(1 + 2) * 3"));
		assertEquals(3, Parser.evaluate("log(1e3)"), 1e-12);
		assertEquals(1, Parser.evaluate("exp(0) - -0"));
		assertEquals(2.5e-3, Parser.evaluate("2.5E-3"));
	}

	@Test
	void errors() {
		for (String bad : new String[] {"1 +", "(1 + 2", "2 3", "sin(1)", "pH + 1", "{H+", "1..2", ""}) {
			// The third argument names the failing string in the report.
			assertThrows(ParserException.class, () -> Parser.evaluate(bad), bad);
		}
	}

	@Test
	void variablesSynonymsAndDependents() throws Exception {
		VarGroup vars = new VarGroup();
		OrchestraReader in = new OrchestraReader(new BufferedReader(new StringReader("a 2 H+.con 3 b 0 c 0 alias a")));
		Var a = vars.readOne(in);
		vars.readOne(in);
		Var b = vars.readOne(in);
		Var c = vars.readOne(in);
		vars.createSynonym(in);
		// Braces quote a name with special characters; alias stands for a.
		b.memory = Parser.parse("alias * {H+.con} + 1 * 2", vars);
		c.memory = Parser.parse("b + 1", vars);
		c.calculationOrder = 1;
		vars.optimizeExpressions();
		assertEquals(2, Parser.parse("alias", vars).value());
		vars.get("alias").setValue(5);
		for (Var v : a.dependentMemoryNodes) {
			// c = b + 1 reaches 18 only if b is recalculated first in this array: b = 5*3 + 2 =
			// 17.
			v.calculate();
		}
		assertEquals(2, a.dependentMemoryNodes.length);
		assertEquals(17, b.getValue());
		assertEquals(18, c.getValue());
		assertEquals(0, c.dependentMemoryNodes.length);
	}
}
