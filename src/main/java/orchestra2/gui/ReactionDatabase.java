package orchestra2.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import orchestra2.kernel.ParameterList;
import orchestra2.kernel.ReadException;

/**
 * The entities and reactions of a database file: one @species, @solid_solution or @logKreaction a
 * line, // lines are comments.
 */
class ReactionDatabase {
	PhaseStructure phases = new PhaseStructure();
	Map<String, Entity> entities = new TreeMap<>();
	ArrayList<Reaction> reactions = new ArrayList<>();
	ArrayList<Runnable> listeners = new ArrayList<>();

	ReactionDatabase(Reader database) throws IOException {
		try (BufferedReader in = new BufferedReader(database)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				// Reactions may name entities defined further down, so linking waits until every
				// line has been read.
				if (line.startsWith("@species")) {
					// 8, 15 and 13 are the lengths of the keywords cut off in each branch.
					ParameterList pl = new ParameterList(line.substring(8));
					// A later line with the same name replaces the earlier entity.
					entities.put(pl.get(0), new Species(pl.get(0), Integer.parseInt(pl.get(1)), phases, pl));
				} else if (line.startsWith("@solid_solution")) {
					ParameterList pl = new ParameterList(line.substring(15));
					entities.put(pl.get(0), new SolidSolution(pl.get(0), pl.get(1), phases));
				} else if (line.startsWith("@logKreaction")) {
					reactions.add(new Reaction(new ParameterList(line.substring(13)), entities, this));
				} else if (!line.isEmpty() && !line.startsWith("//")) {
					throw new ReadException("Unknown line in reaction database: " + line);
				}
			}
		}
		for (Reaction r : reactions) {
			r.linkToEntities();
		}
	}

	/** makes the entity a component; a component is unselected instead */
	void selectPrimaryEntity(String name) {
		// The name must be an entity of the database.
		Entity e = entities.get(name);
		// Clicking a component again makes it no component.
		if (e.primary) {
			e.unselect();
			return;
		}
		e.excluded = false;
		e.selected = true;
		e.primary = true;
		if (e.formationReaction != null) {
			// Both links are cleared, so the reaction no longer forms this entity.
			e.formationReaction.formedEntity = null;
			e.formationReaction = null;
		}
	}

	/** registers every reaction that can form an entity with it, until none changes */
	void selectReactionsAndRegisterWithEntities() {
		boolean changed = true;
		// Repeats until a whole pass changes nothing, since one reaction's registration can make
		// another selectable.
		while (changed) {
			changed = false;
			for (Reaction r : reactions) {
				changed |= r.checkSelectabilityAndRegisterWithEntity(this);
			}
		}
	}

	/** sets each phase's selected from its entities */
	void reSelect() {
		// Every phase is reset first, so a phase without any selected entity ends unselected.
		phases.phases.values().forEach(p -> p.selected = false);
		for (Entity e : entities.values()) {
			e.phase.selected |= e.isSelected();
		}
	}

	void fireChanged() {
		listeners.forEach(Runnable::run);
	}

	/** @return the entities of the phase that share a reaction with the named one */
	ArrayList<Entity> getDependentEntitiesPerPhase(String name, String phase) {
		ArrayList<Entity> result = new ArrayList<>();
		for (Reaction r : reactions) {
			if (r.coefficients.containsKey(name)) {
				for (Coefficient c : r.coefficients.values()) {
					// The named entity itself is included when it is in the phase; no entity is
					// listed twice.
					if (c.reactant.phase().equals(phase) && !result.contains(c.reactant)) {
						result.add(c.reactant);
					}
				}
			}
		}
		return result;
	}

	/** @return the entities outside the phases "diss" and "tot" that share a reaction with e */
	ArrayList<Entity> getDependentSurfaceEntities(Entity e) {
		ArrayList<Entity> result = new ArrayList<>();
		for (Phase p : phases.phases.values()) {
			if (!p.name.equals("diss") && !p.name.equals("tot")) {
				result.addAll(getDependentEntitiesPerPhase(e.name, p.name));
			}
		}
		return result;
	}
}
