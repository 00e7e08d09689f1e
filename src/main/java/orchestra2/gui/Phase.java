package orchestra2.gui;

/** A phase of entities: "diss" for species, or a solid solution. */
class Phase {
	final String name;
	/**
	 * Set by ReactionDatabase.reSelect from its entities.
	 */
	boolean selected = false;

	Phase(String name) {
		this.name = name;
	}
}
