package orchestra2.gui;

import java.util.Map;
import java.util.TreeMap;

/** The phases of a reaction database by name. */
class PhaseStructure {
	final Map<String, Phase> phases = new TreeMap<>();

	/**
	 * Gives one Phase per name; the TreeMap keeps names sorted.
	 */
	Phase getPhaseOrCreate(String name) {
		return phases.computeIfAbsent(name, Phase::new);
	}
}
