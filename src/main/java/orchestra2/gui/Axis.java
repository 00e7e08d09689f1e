package orchestra2.gui;

/** An axis of a predominance diagram: a variable from min to max in steps. */
class Axis {
	final String name;
	final double min, max;
	final int steps;

	/** @param text the name, min and max, as "pH 2 12" */
	Axis(String text, int steps) {
		// The text needs at least three words, or this throws.
		String[] words = text.trim().split("\\s+");
		name = words[0];
		min = Double.parseDouble(words[1]);
		max = Double.parseDouble(words[2]);
		this.steps = steps;
	}

	/** @return the value at the middle of step i */
	double value(int i) {
		// For min 2, max 12 and 10 steps, value(0) is 2.5 and value(9) is 11.5.
		return min + (max - min) * (i + 0.5) / steps;
	}
}
