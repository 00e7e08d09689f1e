/*
 * Tests Calculator on the chem.inp example and on small models written to a temporary directory. A
 * model has @var inputs, @calc expressions and @unknown lines naming an unknown, the calc to bring
 * to zero and a tolerance. calculate returns whether the unknowns were solved, and results are
 * read from node arrays ordered by the type helper.
 */
package orchestra2.calculator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import orchestra2.kernel.ExitException;
import orchestra2.kernel.FileBasket;
import orchestra2.kernel.IO;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.StopFlag;
import orchestra2.node.Node;
import orchestra2.node.NodeType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalculatorTest {
	@TempDir
	Path dir;

	/**
	 * Names get indexes in the order given, so values[0] holds the first name.
	 */
	private static NodeType type(String... names) {
		NodeType nt = new NodeType();
		for (String name : names) {
			nt.add(name);
		}
		return nt;
	}

	private Calculator model(String text) throws Exception {
		Path file = dir.resolve("model.inp");
		Files.writeString(file, text);
		return new Calculator(null, file.toString());
	}

	@Test
	void carbonateSpeciesFollowPH() throws Exception {
		IO.modal = false;
		FileBasket.setWorkingDirectory("examples");
		Calculator c = new Calculator(null, "chem.inp");
		FileBasket.setWorkingDirectory("");
		NodeType nt = type("pH", "C.tot", "H2CO3.con", "HCO3-.con", "CO3-2.con", "failed");
		String largest[] = new String[2];
		double[] pHs = {5, 11};
		for (int k = 0; k < 2; k++) {
			Node node = new Node(nt);
			node.values[0] = pHs[k];
			node.values[1] = 2e-3;
			assertTrue(c.calculate(node, new StopFlag()));
			// failed (index 5) is 0 after a solved run, and the three species must add up to C.tot
			// = 2e-3.
			assertEquals(0, node.values[5]);
			assertEquals(2e-3, node.values[2] + node.values[3] + node.values[4], 1e-12);
			largest[k] = node.values[2] > node.values[4] ? "H2CO3" : "CO3-2";
		}
		assertEquals("H2CO3", largest[0]);
		assertEquals("CO3-2", largest[1]);
	}

	/** species calcs before the calc that they read, and a linear carbonate balance */
	private static final String SPECIES_FIRST = "@var: logK.HCO3 10.33\n@var: logK.H2CO3 16.68\n"
			+ "@calc: CO3-2.con = 10^{CO3-2.logact}\n"
			+ "@calc: HCO3-.con = 10^(logK.HCO3 + {H+.logact} + {CO3-2.logact})\n"
			+ "@calc: H2CO3.con = 10^(logK.H2CO3 + 2*{H+.logact} + {CO3-2.logact})\n"
			+ "@var: pH 7\n@var: C.tot 1e-3\n@var: CO3-2.logact -5\n@calc: H+.logact = -pH\n"
			+ "@calc: C.balance = {C.tot} - ({CO3-2.con} + {HCO3-.con} + {H2CO3.con})\n"
			+ "@unknown: CO3-2.logact C.balance 1e-14\n";

	@Test
	void calcsRunAfterTheCalcsThatTheyRead() throws Exception {
		Calculator c = model(SPECIES_FIRST);
		NodeType nt = type("pH", "C.tot", "H2CO3.con", "HCO3-.con");
		Node node = new Node(nt);
		node.values[0] = 9;
		assertTrue(c.calculate(node, null));
		// The pH 9 solution left in the node becomes the start of the pH 5 solve.
		node.values[0] = 5;
		assertTrue(c.calculate(node, null));
		// C.tot stays NaN, that is not set, in the node, yet the species add up to about the
		// model's 1e-3: 9.57e-4 + 4.28e-5, mostly H2CO3 at pH 5.
		assertEquals(9.57e-4, node.values[2], 1e-6);
		assertEquals(4.28e-5, node.values[3], 1e-7);
		// the node before does not change the result, as on another thread's clone
		Node fresh = new Node(nt);
		fresh.values[0] = 5;
		assertTrue(c.clone().calculate(fresh, null));
		assertArrayEquals(fresh.values, node.values);
	}

	@Test
	void stepLostInRoundingIsWidened() throws Exception {
		Calculator c = model(SPECIES_FIRST);
		Node node = new Node(type("CO3-2.logact", "C.tot", "pH"));
		// The start of -18 lies far from the answer near -4.072; the test only checks that the
		// solve still reaches it.
		node.values[0] = -18;
		node.values[1] = 0.0019;
		node.values[2] = 9;
		assertTrue(c.calculate(node, null));
		assertEquals(-4.072, node.values[0], 1e-3);
	}

	@Test
	void modelWithoutSolutionFails() throws Exception {
		// x*x + c has no real root while c is 1, so the solve fails and sets failed to 1; with c =
		// -4 the root is ±2, hence the absolute value.
		Calculator c = model("@var: x 1\n@var: c 1\n@calc: f = x*x + c\n@unknown: x f 1e-9\n");
		Node node = new Node(type("c", "x", "failed"));
		assertFalse(c.calculate(node, null));
		assertEquals(1, node.values[2]);
		node.values[0] = -4;
		assertTrue(c.clone().calculate(node, null));
		assertEquals(2, Math.abs(node.values[1]), 1e-6);
		assertEquals(0, node.values[2]);
	}

	@Test
	void newtonSolvesCoupledUnknownsAndStops() throws Exception {
		// Text after // is a comment in a model; x + y = 3 and x - y = 1 give x = 2 and y = 1.
		Calculator c = model("// two lines\n@var: x 0\n@var: y 0\n@calc: f = x + y - 3 // sum\n"
				+ "@calc: g = x - y - 1\n@unknown: x f 1e-12\n@unknown: y g 1e-12\n");
		Node node = new Node(type("x", "y"));
		assertTrue(c.calculate(node, null));
		assertEquals(2, node.values[0], 1e-9);
		assertEquals(1, node.values[1], 1e-9);
		Node far = new Node(node.nodeType);
		far.values[0] = 50;
		StopFlag stop = new StopFlag();
		StopFlag parent = new StopFlag();
		// The stop is requested on the parent, so the child flag that is passed in must carry it
		// to calculate.
		parent.addChild(stop);
		parent.pleaseStop("test");
		assertThrows(ExitException.class, () -> c.calculate(far, stop));
		Node copy = new Node(node.nodeType);
		c.copyUnknowns(node, copy);
		assertEquals(1, copy.values[1]);
	}

	@Test
	void badModelsAreReadErrors() {
		// A calc that reads undefined b, an @unknown that names undefined z, and an unrecognised
		// @bogus line are each read errors.
		assertThrows(ReadException.class, () -> model("@calc: a = b + 1\n"));
		assertThrows(ReadException.class, () -> model("@var: a 1\n@unknown: z a 1e-9\n"));
		assertThrows(ReadException.class, () -> model("@bogus: a\n"));
	}
}
