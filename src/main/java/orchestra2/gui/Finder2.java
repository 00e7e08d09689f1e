/*
 * Builds a Swing panel over a ReactionDatabase. It has tabs that are given every entity, a table
 * of the entities that have a formation reaction, a checkbox and a Write button. refresh is
 * registered as a database listener, so each fireChanged builds a new table model, and the
 * checkbox does the same. write writes only the selected Species and SolidSolution entities to the
 * output file. main takes the database file as its first argument and the output file as its
 * second.
 */
package orchestra2.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import orchestra2.kernel.FileBasket;
import orchestra2.kernel.IO;

/**
 * The composer: a tab of entities for each first letter, where clicking makes an entity a component,
 * and a table of the entities that their formation reactions form from the components.
 */
public class Finder2 {
	ReactionDatabase rdb;
	Font font = new Font("SansSerif", Font.PLAIN, 14);
	/**
	 * While empty, refresh leaves the tab selection alone; otherwise the name's first character
	 * picks the tab.
	 */
	String lastEntityName = "";
	String lastPhaseType = "diss";
	final String output;
	final JTabbedPane tabs = new JTabbedPane();
	final TablistSet tablistSet;
	final JTable table = new JTable();
	final JCheckBox showLogKExpression = new JCheckBox("Show logK expressions");
	final JPanel panel = new JPanel(new BorderLayout());

	Finder2(ReactionDatabase rdb, String output) {
		this.rdb = rdb;
		this.output = output;
		tablistSet = new TablistSet(tabs, this, "def2");
		// Every entity must be in the tablist before the first refresh selects a tab.
		rdb.entities.values().forEach(tablistSet::addEntity);
		// Each fireChanged of the database rebuilds the table through refresh.
		rdb.listeners.add(this::refresh);
		showLogKExpression.addActionListener(e -> refresh());
		JButton write = new JButton("Write");
		write.addActionListener(e -> {
			try {
				write();
				IO.showMessage("Written to " + output);
			} catch (IOException ex) {
				IO.showMessage(ex);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(showLogKExpression);
		buttons.add(write);
		table.setPreferredScrollableViewportSize(new Dimension(1000, 250));
		panel.add(tabs, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		// Fills the table once, so it is not empty before the first change.
		refresh();
	}

	/** rebuilds the table of formed entities and selects the last entity's tab */
	void refresh() {
		ArrayList<Entity> formed = new ArrayList<>();
		// The entities come from a TreeMap, so the table rows are in name order.
		for (Entity e : rdb.entities.values()) {
			if (e.formationReaction != null) {
				formed.add(e);
			}
		}
		// Each refresh makes a new model, which carries the current checkbox state.
		ReactionTableModel model = new ReactionTableModel(formed, this);
		model.showLogKExpression = showLogKExpression.isSelected();
		table.setModel(model);
		if (!lastEntityName.isEmpty()) {
			tablistSet.setSelected(lastEntityName.charAt(0));
		}
		tabs.repaint();
	}

	/** writes the included components and formed entities to the output file */
	void write() throws IOException {
		// try-with-resources closes the writer even when a write fails.
		try (Writer out = FileBasket.getFileWriter(null, output)) {
			for (Entity e : rdb.entities.values()) {
				// isSelected is false for excluded entities and for non-components without a
				// formation reaction.
				if (!e.isSelected()) {
					continue;
				}
				if (e instanceof Species) {
					((Species) e).write(out, true, false, FileBasket.getWorkingDirectory());
				} else if (e instanceof SolidSolution) {
					((SolidSolution) e).write(out, false, FileBasket.getWorkingDirectory());
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		// Missing arguments end main with an ArrayIndexOutOfBoundsException.
		Finder2 finder = new Finder2(new ReactionDatabase(FileBasket.getFileReader(null, args[0])), args[1]);
		JFrame frame = new JFrame("Finder2 " + args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(finder.panel);
		frame.pack();
		frame.setVisible(true);
	}
}
