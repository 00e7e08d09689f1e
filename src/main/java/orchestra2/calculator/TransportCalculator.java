package orchestra2.calculator;

import orchestra2.kernel.FileBasket;
import orchestra2.kernel.ReadException;
import orchestra2.node.Node;
import orchestra2.node.NodeType;
import orchestra2.parser.Var;

/**
 * A Calculator for a link between two nodes: X.1 and X.2 take X from the first and the second
 * node; each calculated X.flux moves that amount of X from the first node to the second.
 */
public class TransportCalculator extends Calculator {

	public TransportCalculator(FileBasket fb, String file) throws ReadException {
		super(fb, file);
	}

	/**
	 * Evaluates the calcs only; no unknowns are solved here.
	 */
	public void calculate(Node first, Node second) {
		NodeType nt = first.nodeType;
		for (String name : vars.getVariableNames()) {
			Var v = vars.get(name);
			// Drops the last two characters: "Ca.1" gives "Ca". Math.max keeps names shorter than
			// 2 characters from throwing.
			int i = nt.index(name.substring(0, Math.max(0, name.length() - 2)));
			// Only constant variables are set, so calcs are not overwritten.
			if (v.constant() && i >= 0 && name.endsWith(".1")) {
				v.setValue(first.values[i]);
			} else if (v.constant() && i >= 0 && name.endsWith(".2")) {
				v.setValue(second.values[i]);
			}
		}
		for (Var c : calcs) {
			c.calculate();
		}
		for (String name : vars.getVariableNames()) {
			Var v = vars.get(name);
			// Drops ".flux": "Ca.flux" gives "Ca".
			int i = nt.index(name.substring(0, Math.max(0, name.length() - 5)));
			if (!v.constant() && i >= 0 && name.endsWith(".flux")) {
				// What one node loses the other gains, so the sum over both nodes is kept. A
				// negative flux moves X from second to first.
				first.values[i] -= v.getValue();
				second.values[i] += v.getValue();
			}
		}
	}
}
