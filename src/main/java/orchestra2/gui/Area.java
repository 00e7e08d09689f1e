package orchestra2.gui;

import java.awt.Color;

import javax.swing.JLabel;

/** An area of a predominance diagram: where its variable is the largest. */
class Area {
	final String name;
	final JLabel label;
	final JLabel shadowLabel;
	final Color color;
	int sumx, sumy, number;
	int x_extra = 0, y_extra = 0;

	/** @param variable the variable, labelled with its name before the last '.' */
	Area(String variable, Color color) {
		// "Ca.tot" gives "Ca"; a name without a dot is kept whole.
		name = variable.contains(".") ? variable.substring(0, variable.lastIndexOf('.')) : variable;
		label = new JLabel(name);
		shadowLabel = new JLabel(name);
		this.color = color;
	}
}
