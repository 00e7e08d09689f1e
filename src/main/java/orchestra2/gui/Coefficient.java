package orchestra2.gui;

/** The coefficient of a reactant in a reaction; a pair of values where they differ. */
class Coefficient {
	Entity reactant;
	double value;
	double value2;

	Coefficient(Entity reactant, double value) {
		this(reactant, value, value);
	}

	Coefficient(Entity reactant, double value, double value2) {
		this.reactant = reactant;
		this.value = value;
		this.value2 = value2;
	}

	/**
	 * Exact comparison; the two-argument constructor always makes this true.
	 */
	boolean isSingle() {
		return value == value2;
	}
}
