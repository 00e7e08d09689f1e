/*
 * Represents a solid solution as an entity of its own phase. Its activity is fixed with an unknown
 * value of 0.0, and when it is primary it writes itself as one @solid_solution line naming its
 * parent phase.
 */
package orchestra2.gui;

import java.io.IOException;
import java.io.Writer;

class SolidSolution extends Entity {
	SolidSolution(String name, String parent, PhaseStructure ps) {
		super(name, ps.getPhaseOrCreate(name));
		this.ci = new ComponentInfo(this);
		ci.unknownValue = 0.0;
		ci.activityFixed = true;
		parentPhaseName = parent;
	}

	String parentPhaseName = "min";

	void write(Writer out, boolean expand, String workingDir) throws IOException {
		// A parent name equal to the own name is replaced by "ss" in the field itself, so later
		// writes keep "ss".
		if (name.equals(parentPhaseName))
			parentPhaseName = "ss";
		if (isPrimary())
			out.write("@solid_solution(" + name + "," + parentPhaseName + ")\n");
	}

	/**
	 * Marks the entity excluded and its phase unselected every time; primary is cleared only when
	 * the entity was selected.
	 */
	void unselect() {
		if (selected) {
			selected = false;
			primary = false;
		}
		excluded = true;
		phase.selected = false;
	}

}
