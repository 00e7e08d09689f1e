/*
 * Drives the reaction composer as a user would and checks what it derives and writes. Finder2 is
 * built over a ReactionDatabase, click() picks primary entities through the tab lists, rows()
 * reads back the species names, and write() produces a system file that is compared exactly. The
 * other tests call ReactionDatabase, Reaction and Species directly to check selection toggling,
 * reversed reactions, rewriting in components and charge parsing.
 */
package orchestra2.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import orchestra2.kernel.IO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComposerTest {
	@TempDir
	Path dir;

	@BeforeAll
	static void noDialogs() {
		// Static flag shared by every test in the JVM; it is cleared once before any Finder2 is
		// built.
		IO.modal = false;
	}

	/** clicks the entity in its tab, as a user does */
	private static void click(Finder2 f, String name) {
		// An entity can sit in several tabs; indexOf gives -1 where it is absent, so only tabs
		// holding it are selected and clicked.
		for (Tablist tl : f.tablistSet.tablists) {
			int i = tl.entities.indexOf(f.rdb.entities.get(name));
			if (i >= 0) {
				tl.setSelectedIndex(i);
				// A synthetic MOUSE_CLICKED with click count 1, so the list's mouse listeners run
				// as for a real click.
				tl.list.dispatchEvent(new MouseEvent(tl.list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		}
	}

	private static List<String> rows(Finder2 f) {
		List<String> names = new ArrayList<>();
		for (int r = 0; r < f.table.getModel().getRowCount(); r++) {
			names.add((String) f.table.getModel().getValueAt(r, 1));
		}
		return names;
	}

	@Test
	void composeAndWriteTheCarbonateSystem() throws Exception {
		Path out = dir.resolve("system.dat");
		Finder2 f = new Finder2(new ReactionDatabase(new FileReader("examples/carbonate.dat")), out.toString());
		assertEquals("C", f.tabs.getTitleAt(0));
		click(f, "H+");
		click(f, "CO3-2");
		assertEquals(List.of("H2CO3", "HCO3-", "OH-"), rows(f));
		TableModel table = f.table.getModel();
		assertEquals("10.330000", table.getValueAt(1, 2).toString().trim());
		// Row 0 is H2CO3, which takes 2.0 H+ (coefficient in column 6, component in column 7).
		assertEquals(2.0, table.getValueAt(0, 6));
		assertEquals("H+", table.getValueAt(0, 7));
		click(f, "Ca+2");
		assertEquals(List.of("CaCO3", "CaHCO3+", "H2CO3", "HCO3-", "OH-"), rows(f));
		// Clearing column 0 here drops CaHCO3+ from the listed rows; setting it at row 2 below
		// brings it back.
		f.table.getModel().setValueAt(false, 3, 0);
		assertEquals(List.of("CaCO3", "H2CO3", "HCO3-", "OH-"), rows(f));
		f.table.getModel().setValueAt(true, 2, 0);
		assertEquals(List.of("CaCO3", "CaHCO3+", "H2CO3", "HCO3-", "OH-"), rows(f));
		f.showLogKExpression.doClick();
		assertEquals("3.22 + 0.0137*(@T()-298.15)", f.table.getModel().getValueAt(0, 2));
		f.write();
		// CaHCO3+ is rewritten in CO3-2, Ca+2 and H+, so its own logK 1.11 is joined to HCO3-'s
		// 10.33 as text, while H2CO3 carries the evaluated 16.68 = 6.35 + 10.33.
		assertEquals("@species(CO3-2, -2)\n@species(Ca+2, 2)\n@species(CaCO3, 0)\n"
				+ "@logKreaction(CaCO3, \"3.22 + 0.0137*(@T()-298.15)\", 1.0, CO3-2, 1.0, Ca+2)\n"
				+ "@species(CaHCO3+, 1)\n@logKreaction(CaHCO3+, \"1.11+(10.33)\", 1.0, CO3-2, 1.0, Ca+2, 1.0, H+)\n"
				+ "@species(H+, 1)\n@species(H2CO3, 0)\n@logKreaction(H2CO3, 16.68, 1.0, CO3-2, 2.0, H+)\n"
				+ "@species(HCO3-, -1)\n@logKreaction(HCO3-, 10.33, 1.0, CO3-2, 1.0, H+)\n"
				+ "@species(OH-, -1)\n@logKreaction(OH-, -14, -1.0, H+)\n", Files.readString(out));
	}

	@Test
	void aLogKThatCannotBeEvaluatedHereIsWrittenAsItStands() throws Exception {
		Path out = dir.resolve("system.dat");
		Finder2 f = new Finder2(new ReactionDatabase(new StringReader("@species(H+, 1)\n@species(CO3-2, -2)\n"
				+ "@species(HCO3-, -1)\n@species(H2CO3, 0)\n@logKreaction(HCO3-, logK.HCO3, 1, H+, 1, CO3-2)\n"
				+ "@logKreaction(H2CO3, 6.35, 1, H+, 1, HCO3-)\n")), out.toString());
		click(f, "H+");
		click(f, "CO3-2");
		f.write();
		// HCO3-'s logK is a name that cannot be evaluated, so H2CO3's 6.35 is combined with it as
		// text; the second argument prints the file on failure.
		assertTrue(Files.readString(out).contains("@logKreaction(H2CO3, \"6.35+(logK.HCO3)\", 1.0, CO3-2, 2.0, H+)"),
				Files.readString(out));
	}

	@Test
	void reactionsRegisterInEitherDirectionAndRewriteInComponents() throws Exception {
		ReactionDatabase rdb = new ReactionDatabase(new FileReader("examples/carbonate.dat"));
		Entity h = rdb.entities.get("H+"), hco3 = rdb.entities.get("HCO3-"), co3 = rdb.entities.get("CO3-2");
		rdb.selectPrimaryEntity("H+");
		rdb.selectPrimaryEntity("HCO3-");
		co3.excluded = false;
		rdb.entities.get("H2CO3").excluded = false;
		rdb.selectReactionsAndRegisterWithEntities();
		// With H+ and HCO3- as primaries, CO3-2 forms by the reverse of the HCO3- reaction, so its
		// logK is negated and dependsOn gives +1 HCO3- and -1 H+.
		assertEquals("-(10.33)", co3.formationReaction.logKExpression);
		assertEquals(1, co3.dependsOn(hco3));
		assertEquals(-1, co3.dependsOn(h));
		assertEquals(0, hco3.dependsOn(h));
		Reaction h2co3 = rdb.entities.get("H2CO3").formationReaction;
		assertEquals("@logKreaction(H2CO3, \"16.68+(-(10.33))\", 1.0, H+, 1.0, HCO3-)",
				Reaction.rewriteInComponents("298.15", true, false, h2co3).toString());
		// With the last flag set, the same rewrite is evaluated: 16.68 - 10.33 = 6.35.
		assertEquals(6.35, Double.parseDouble(Reaction.rewriteInComponents("298.15", true, true, h2co3).logKExpression), 1e-9);
		rdb.selectPrimaryEntity("HCO3-");
		rdb.selectReactionsAndRegisterWithEntities();
		// Selecting HCO3- a second time deselects it, so CO3-2 loses its formation reaction and
		// H2CO3 is no longer selected.
		assertEquals(null, co3.formationReaction);
		assertFalse(rdb.entities.get("H2CO3").isSelected());
		rdb.selectPrimaryEntity("HCO3-");
		rdb.selectReactionsAndRegisterWithEntities();
		assertEquals(-10.33, Reaction.toValue(co3.formationReaction.logKExpression, "298.15"), 1e-12);
		hco3.excluded = true;
		rdb.selectReactionsAndRegisterWithEntities();
		assertFalse(co3.isSelected());
		assertTrue(h.isSelected());
	}

	@Test
	void nameAndChargeFromTheEndOfTheName() {
		// Trailing plus signs are counted, a sign followed by digits gives the charge, a digit
		// before the sign stays in the name, and no sign gives charge 0.
		assertArrayEquals(new String[] {"Fe", "3"}, Species.nameAndCharge("Fe+++"));
		assertArrayEquals(new String[] {"SO4", "-2"}, Species.nameAndCharge("SO4-2"));
		assertArrayEquals(new String[] {"Ca2", "1"}, Species.nameAndCharge("Ca2+"));
		assertArrayEquals(new String[] {"CO3", "0"}, Species.nameAndCharge("CO3"));
		assertArrayEquals(new String[] {"", "0"}, Species.nameAndCharge(""));
		assertEquals(-1, Species.charge("OH-"));
	}
}
