/*
 * Checks Predom point calculation and drawing: a diagram is loaded from XML, calculatePoint solves
 * one grid cell and stores an area index in colouredNodes, and PredomPanel paints those indices as
 * area colours.
 */
package orchestra2.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import orchestra2.kernel.FileBasket;
import orchestra2.kernel.IO;
import orchestra2.kernel.StopFlag;
import orchestra2.node.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PredomTest {
	@TempDir
	Path dir;

	private static Predom example() throws Exception {
		IO.modal = false;
		// Switched to examples only while loading, so the paths inside predom.xml resolve, then
		// reset so other tests start from the default.
		FileBasket.setWorkingDirectory("examples");
		Predom pd = new Predom("predom.xml");
		FileBasket.setWorkingDirectory("");
		return pd;
	}

	@Test
	void examplePointsTakeTheirSpeciesArea() throws Exception {
		Predom pd = example();
		assertEquals("HCO3-", pd.areas.get(1).name);
		assertEquals(2, pd.dataPoints.size());
		Sheep sheep = new Sheep(pd, 0, 0, 60, new StopFlag());
		Node node = pd.calculatePoint(12, 40, new Node(pd.nt), sheep);
		// Cell 12 of 60 is sampled at its centre, 12.5, on a pH axis spanning 10 from 2: about
		// 4.083.
		assertEquals(2 + 10 * 12.5 / 60, node.values[pd.nt.index("pH")], 1e-9);
		assertEquals(0, pd.colouredNodes[12][40].areaIndex);
		pd.calculatePoint(59, 40, node, sheep);
		assertEquals(2, pd.colouredNodes[59][40].areaIndex);
	}

	@Test
	void failedPointTakesTheCarriedArea() throws Exception {
		Files.writeString(dir.resolve("m.inp"), "@var: c -1\n@var: x 1\n@calc: f = x*x + c\n@unknown: x f 1e-9\n"
				+ "@var: y 0\n@calc: a = x\n@calc: b = -x\n");
		Path file = dir.resolve("d.xml");
		Files.writeString(file, "<Predom><Title>t</Title><Calculator>" + dir.resolve("m.inp") + "</Calculator>"
				+ "<XAxis>c -1 1</XAxis><YAxis>y 0 1</YAxis><Steps>4</Steps><Areas>a, b</Areas></Predom>");
		Predom pd = new Predom(file.toString());
		Sheep sheep = new Sheep(pd, 0, 0, 4, new StopFlag());
		// Column 1 gives c = -0.25, where x*x + c has roots of plus and minus 0.5, reached here
		// from x = -1; at column 3, c = 0.75 leaves no real root.
		Node carried = pd.calculatePoint(0, 0, new Node(pd.nt), sheep);
		carried.values[pd.nt.index("x")] = -1;
		pd.calculatePoint(1, 0, carried, sheep);
		assertEquals(1, pd.colouredNodes[1][0].areaIndex);
		pd.calculatePoint(3, 0, carried, sheep);
		assertEquals(0, pd.colouredNodes[3][0].areaIndex);
	}

	@Test
	void theBottomRowIsPaintedToo() throws Exception {
		Predom pd = example();
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 60; y++) {
				pd.colouredNodes[x][y] = new Predom.ColouredNode();
			}
		}
		pd.colouredNodes[0][0].areaIndex = 1;
		PredomPanel panel = new PredomPanel(pd);
		panel.setSize(600, 600);
		BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
		panel.paintComponent(image.createGraphics());
		// Each node covers 10 by 10 pixels and node [0][0] is drawn bottom-left, so pixel (5, 595)
		// carries area 1 and its neighbours area 0.
		assertEquals(pd.areas.get(0).color.getRGB(), image.getRGB(15, 585));
		assertEquals(pd.areas.get(1).color.getRGB(), image.getRGB(5, 595));
		assertEquals(pd.areas.get(0).color.getRGB(), image.getRGB(15, 595));
	}
}
