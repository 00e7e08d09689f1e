/*
 * Holds one value per variable of a NodeType, in the type's order of names, all starting as NaN;
 * clone copies the array, so the copy's values can change separately.
 */
package orchestra2.node;

import java.util.Arrays;

/** The values of the variables of a NodeType; NaN means not set. */
public class Node {
	public final NodeType nodeType;
	public double[] values;
	public String name;

	public Node(NodeType nodeType) {
		this.nodeType = nodeType;
		values = new double[nodeType.size()];
		Arrays.fill(values, Double.NaN);
	}

	@Override
	public Node clone() {
		Node n = new Node(nodeType);
		n.values = values.clone();
		n.name = name;
		return n;
	}

	public boolean containsNaN() {
		for (double v : values) {
			if (Double.isNaN(v)) {
				return true;
			}
		}
		return false;
	}

	public double getvalue(int i) {
		return values[i];
	}
}
