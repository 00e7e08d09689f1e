/*
 * Reads an XML file naming a title, a calculator model, a step count, two axes, the area variables
 * and optional data points. The node type holds every calculator variable plus "failed", in that
 * order. calculatePoint is given the Sheep it works for. Each Sheep gets its own calculator clone
 * from a concurrent map, because a Calculator keeps its values in its variables. The point's area
 * index goes into colouredNodes[x][y], and a Swing timer repaints the panel while the Sheep run.
 */
package orchestra2.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.Timer;

import orchestra2.calculator.Calculator;
import orchestra2.kernel.ExitException;
import orchestra2.kernel.FileBasket;
import orchestra2.kernel.FileID;
import orchestra2.kernel.OrchestraException;
import orchestra2.kernel.OrchestraReader;
import orchestra2.kernel.ParameterList;
import orchestra2.kernel.StopFlag;
import orchestra2.kernel.XML;
import orchestra2.node.Node;
import orchestra2.node.NodeType;

import org.w3c.dom.Element;

/**
 * A predominance diagram: for each point of a grid of two axis variables, the area whose variable
 * is the largest, calculated by Sheep that spiral over the grid.
 */
public class Predom {

	/** the result of one grid point */
	static class ColouredNode {
		/**
		 * Index into areas and areaVariables of the area whose variable was largest.
		 */
		int areaIndex;
	}

	List<Area> areas = new ArrayList<>();
	JTextField synonym = new JTextField();
	Axis xAxis, yAxis;
	/**
	 * Indexed [x][y]; a cell stays null until its point is calculated.
	 */
	ColouredNode[][] colouredNodes;
	List<DataPoint> dataPoints = new ArrayList<>();
	NodeType nt = new NodeType();
	final Calculator calculator;
	/**
	 * Node-type index of each area variable, in the same order as areas.
	 */
	private final int[] areaVariables;
	/**
	 * ConcurrentHashMap, because several Sheep may add their calculators at once.
	 */
	private final Map<Sheep, Calculator> calculators = new ConcurrentHashMap<>();

	Predom(String file) throws IOException {
		Element root;
		try (OrchestraReader in = OrchestraReader.getExpandingFileReader(new FileID(null, file))) {
			root = XML.createDomDocumentFromReader(in).getDocumentElement();
		}
		synonym.setText(XML.getChildText(root, "Title"));
		calculator = new Calculator(null, XML.getChildText(root, "Calculator"));
		calculator.vars.getVariableNames().forEach(nt::add);
		nt.add("failed");
		// Both axes use the same step count, so the grid is square.
		int steps = Integer.parseInt(XML.getChildText(root, "Steps"));
		xAxis = new Axis(XML.getChildText(root, "XAxis"), steps);
		yAxis = new Axis(XML.getChildText(root, "YAxis"), steps);
		colouredNodes = new ColouredNode[steps][steps];
		ParameterList names = new ParameterList(XML.getChildText(root, "Areas"));
		areaVariables = new int[names.size()];
		for (int i = 0; i < names.size(); i++) {
			// Hues are spread evenly: with four areas they are 0, 0.25, 0.5 and 0.75.
			areas.add(new Area(names.get(i), Color.getHSBColor((float) i / names.size(), 0.45f, 0.95f)));
			areaVariables[i] = nt.index(names.get(i));
		}
		String points = XML.getChildText(root, "DataPoints");
		// Without DataPoints the list stays empty, because a blank ParameterList has no items.
		ParameterList pl = new ParameterList(points == null ? "" : points);
		for (int i = 0; i < pl.size(); i++) {
			String[] xy = pl.get(i).split("\\s+");
			dataPoints.add(new DataPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
		}
	}

	/**
	 * Calculates the node at grid point x, y from the carried node, and colours the point with the
	 * area of the largest area variable; a failed point takes the area of the carried node.
	 */
	Node calculatePoint(int x, int y, Node carried, Sheep sheep) {
		Node node = carried.clone();
		// Uses the middle of a step: axis "pH 2 12" with 10 steps gives 2.5 at x = 0.
		node.values[nt.index(xAxis.name)] = xAxis.value(x);
		node.values[nt.index(yAxis.name)] = yAxis.value(y);
		boolean ok;
		try {
			// The clone is made once per Sheep; it reads the model again, so it has its own
			// variables.
			ok = calculators.computeIfAbsent(sheep, s -> calculator.clone()).calculate(node, sheep.stopFlag);
		} catch (ExitException e) {
			// A stopped calculation records no colour and hands back the carried node.
			return carried;
		} catch (OrchestraException e) {
			// Any other read or parse failure counts as a failed point.
			ok = false;
		}
		ColouredNode c = new ColouredNode();
		c.areaIndex = largestArea(ok ? node : carried);
		colouredNodes[x][y] = c;
		return node;
	}

	private int largestArea(Node node) {
		int largest = 0;
		for (int i = 1; i < areaVariables.length; i++) {
			// Strict > keeps the lower index on ties, and a NaN value never wins.
			if (node.values[areaVariables[i]] > node.values[areaVariables[largest]]) {
				largest = i;
			}
		}
		return largest;
	}

	/** opens the window and starts the Sheep, repainting until they stop */
	void show() {
		JFrame frame = new JFrame(synonym.getText());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		PredomPanel panel = new PredomPanel(this);
		panel.setPreferredSize(new Dimension(600, 450));
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
		StopFlag stopFlag = new StopFlag();
		int steps = xAxis.steps;
		// Three Sheep start at the centre and at two opposite corners.
		int[][] starts = {{steps / 2, steps / 2}, {0, 0}, {steps - 1, steps - 1}};
		for (int[] start : starts) {
			new Sheep(this, start[0], start[1], steps, stopFlag).start();
		}
		// Repaints every 200 ms and stops repainting once the stop flag is cancelled.
		Timer timer = new Timer(200, null);
		timer.addActionListener(e -> {
			panel.repaint();
			if (stopFlag.isCancelled()) {
				timer.stop();
			}
		});
		timer.start();
	}

	public static void main(String[] args) throws IOException {
		new Predom(args[0]).show();
	}
}
