/*
 * Sorts entities into Tablist tabs by the first character of their name, creating a tab the first
 * time a character is seen. setSelected later shows a tab and highlights an entity near the last
 * clicked name.
 */
package orchestra2.gui;

import java.util.ArrayList;

import javax.swing.JTabbedPane;

class TablistSet {
	ArrayList<Tablist> tablists = new ArrayList<>();
	JTabbedPane tabpane;
	Finder2 f;
	String type = "def2";
	
	TablistSet(JTabbedPane tp, Finder2 f, String type) {
		this.tabpane = tp;
		this.f = f;
		this.type = type;
	}

	void addEntity(Entity en) {
		char start = en.name.charAt(0);
		Tablist tl = null;
		for(Tablist ts: tablists) {
			if (ts.start == start) {
				tl = ts;
				break;
			}
		}
		if (tl == null) {
			tl = new Tablist(start, tabpane, f);
			tablists.add(tl);
		}
		tl.entities.addElement(en);
	}

	void setSelected(char start) {
		int index = 0;
		Tablist tablist = null;
		for (Tablist tl: tablists) {
			// Picks the first list, in order of creation, whose character is not before start;
			// with tabs A, C, F created in that order, 'B' selects C at index 1.
			if (tl.start >= start) {
				tabpane.setSelectedIndex(index);
				tablist = tl;
				break;
			}
			index ++;
		}
		index = 0;
		if (tablist == null)
			return;
		for (Entity en: tablist.entities) {
			// Highlights the first entity whose name sorts at or after the last clicked name.
			if (f.lastEntityName.compareTo(en.name) <= 0) {
				tablist.setSelectedIndex(index);
				break;
			}
			index++;
		}
	}
}
