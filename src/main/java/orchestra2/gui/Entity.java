package orchestra2.gui;

import java.io.IOException;
import java.io.Writer;

/** A chemical entity of a reaction database: a component, or formed by its formation reaction. */
class Entity {
	String name;
	boolean selected = false;
	boolean excluded = false;
	boolean primary = false;
	Phase phase;
	ComponentInfo ci;
	Reaction formationReaction = null;

	Entity(String name, Phase phase) {
		this.name = name;
		this.phase = phase;
	}

	String phase() {
		return phase.name;
	}

	Reaction getFormationReaction() {
		return formationReaction;
	}

	/** @return true for a component or an entity with a formation reaction, never when excluded */
	boolean isSelected() {
		// excluded overrides both a selection and a formation reaction.
		return !excluded && (selected || formationReaction != null);
	}

	boolean isExcluded() {
		return excluded;
	}

	boolean isPrimary() {
		return primary;
	}

	/** @return the coefficient of component c in this entity */
	double dependsOn(Entity c) {
		if (c == this) {
			return 1;
		}
		// A component, or an entity without a formation reaction, depends only on itself.
		if (selected || formationReaction == null) {
			return 0;
		}
		return formationReaction.dependsOn(c);
	}

	void writeFormationReaction(Writer out, boolean relative, boolean evaluate, String dir) throws IOException {
		// The reaction is always rewritten at "298.15".
		out.write(Reaction.rewriteInComponents("298.15", relative, evaluate, formationReaction) + "\n");
	}

	void unselect() {
		// excluded and the formation reaction are left as they were.
		selected = false;
		primary = false;
	}

	@Override
	public String toString() {
		return name;
	}
}
