/*
 * Builds one tab of entities whose names start with the same character. A single click makes the
 * clicked entity primary, then widens the selection: it un-excludes the entities that depend on it
 * in "tot", then in "diss", then on surfaces, reselecting reactions after each pass, and finally
 * refreshes the Finder2 view.
 */
package orchestra2.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

class Tablist {
	char start;
	Vector<Entity> entities = new Vector<>();
	/**
	 * The JList reads the entities Vector it was built on, so elements added later to entities
	 * appear in this list.
	 */
	final JList<Entity> list = new JList<>(entities);

	Tablist(char start, JTabbedPane tabpane, Finder2 f) {
		this.start = start;
		list.setForeground(Color.black);
		list.setFont(f.font);
		JPanel p = new JPanel();
		// The default GridLayout puts all components in one row of equal cells, so the scroll pane
		// gets one third of the width and the two empty panels fill the rest.
		p.setLayout(new GridLayout());
		JScrollPane sp = new JScrollPane(list);
		p.add(sp);
		JPanel pp = new JPanel();
	 	pp.setPreferredSize(new Dimension(200,450));
		p.add(pp);
		pp = new JPanel();
	 	pp.setPreferredSize(new Dimension(200,450));
		p.add(pp);
		// The tab title is the start character alone, for example "C".
		tabpane.add(p,String.valueOf(start));
		sp.setPreferredSize(new Dimension(200,450));
		list.addMouseListener(
			new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 1) {
						Entity ent = list.getSelectedValue();
						// Records the clicked name and phase in Finder2 before widening the
						// selection, so that TablistSet.setSelected can find this entity again
						// later.
						f.rdb.selectPrimaryEntity(ent.name);
						f.lastEntityName = ent.name;
						f.lastPhaseType = ent.phase();
						// Each loop repeats until a pass un-excludes nothing, because dependents
						// are queried again after selectReactionsAndRegisterWithEntities and reSelect. The order is "tot", then
						// "diss", then surface entities.
						boolean done = false;
						while (!done) {
							done = true;
							for (Entity tot: f.rdb.getDependentEntitiesPerPhase(ent.name, "tot"))
								if (tot.excluded) {
									tot.excluded = false;
									done = false;
								}
							f.rdb.selectReactionsAndRegisterWithEntities();
							f.rdb.reSelect();
						}
						done = false;
						while (!done) {
							done = true;
							for (Entity tot: f.rdb.getDependentEntitiesPerPhase(ent.name, "diss"))
								if (tot.excluded) {
									tot.excluded = false;
									done = false;
								}
							f.rdb.selectReactionsAndRegisterWithEntities();
							f.rdb.reSelect();
						}
						done = false;
						while (!done) {
							done = true;
							for (Entity tot: f.rdb.getDependentSurfaceEntities(ent))
								if (tot.excluded) {
									tot.excluded = false;
									done = false;
								}
							f.rdb.selectReactionsAndRegisterWithEntities();
							f.rdb.reSelect();
						}
						f.refresh();
					}
				}
			}
		);
	}

	void setSelectedIndex(int i) {
		list.setSelectedIndex(i);
	}
}
