package orchestra2.parser;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** A variable of a model: an input, an unknown, or calculated from its expression (memory). */
public class Var {
	public final String name;
	private double value;
	/** the compiled expression of a calculated variable; null for inputs and unknowns */
	public Parser.Expr memory = null;
	/** position of a calculated variable in the model's order of calculation */
	public int calculationOrder = 0;
	/** calculated variables whose expressions read this variable directly */
	private final Set<Var> directDependents = new LinkedHashSet<>();
	/** every calculated variable that depends on this one, directly or not, in calculation order */
	public Var[] dependentMemoryNodes = new Var[0];

	public Var(String name, double value) {
		this.name = name;
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public boolean constant() {
		return memory == null;
	}

	/**
	 * Folding keeps every variable node, so the variables found afterwards by readVariables are
	 * the same.
	 */
	public void optimizeExpression() {
		if (memory != null) {
			memory = memory.fold();
		}
	}

	/** registers this calculated variable with each variable that its expression reads */
	public void setDependentMemoryNodes() {
		// Only for calculated variables, as memory must not be null; a variable read twice is
		// registered once.
		Set<Var> read = new HashSet<>();
		memory.readVariables(read);
		for (Var v : read) {
			v.directDependents.add(this);
		}
	}

	/**
	 * Needs setDependentMemoryNodes run on every calculated variable and calculationOrder set
	 * first, or the list is incomplete or misordered.
	 */
	public void initializeDependentMemoryNodesArray() {
		Set<Var> all = new HashSet<>();
		// The all.add check stops revisits, so shared or circular dependents end the recursion.
		addDependents(all);
		dependentMemoryNodes = all.toArray(new Var[0]);
		// Sorted by calculationOrder, so recalculating in array order computes each variable after
		// the ones it reads when that order respects reads.
		Arrays.sort(dependentMemoryNodes, Comparator.comparingInt(v -> v.calculationOrder));
	}

	private void addDependents(Set<Var> all) {
		for (Var v : directDependents) {
			if (all.add(v)) {
				v.addDependents(all);
			}
		}
	}

	/** recalculates this variable from its expression */
	public void calculate() {
		// Only for calculated variables; memory must not be null.
		value = memory.value();
	}
}
