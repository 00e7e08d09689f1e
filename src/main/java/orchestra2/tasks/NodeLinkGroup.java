/*
 * Reads the transport model file and a list of node names from its Task element. On the first run
 * it pairs the names into NodeLinks and wraps them with the transport calculator; each run then
 * calculates that same link set.
 */
package orchestra2.tasks;

import java.io.IOException;
import java.util.ArrayList;

import orchestra2.calculator.TransportCalculator;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;

import org.w3c.dom.Element;

/** Transport along the links of pairs of nodes, with the transport calculator of its model file. */
class NodeLinkGroup extends Task {
  private String calculatorFile;
  private String links;
  private CalculatorAndLinkSet linkSet;

  NodeLinkGroup(String name, NodePool allNodes) {
    super("NodeLinkGroup", name, allNodes);
  }

  @Override
  void readFromXMLDom(Element e, ConcertBase cluster) throws ReadException {
    calculatorFile = XML.getChildText(e, "Calculator");
    cluster.allTCalculators.add(calculatorFile);
    links = XML.getChildText(e, "Links");
  }

  @Override
  void run(TaskRunner runner) throws IOException {
    if (linkSet == null) {
      // Names are split on white space or commas and taken two at a time, so "a b, b c" links a to
      // b and b to c; an odd count is a read error.
      String[] names = links.split("[\\s,]+");
      if (names.length % 2 != 0) {
        throw new ReadException("The links of " + name + " are no pairs of nodes: " + links);
      }
      ArrayList<NodeLink> list = new ArrayList<>();
      for (int i = 0; i < names.length; i += 2) {
        list.add(new NodeLink(allNodes.getNode(names[i], this), allNodes.getNode(names[i + 1], this)));
      }
      linkSet = new CalculatorAndLinkSet(
          (TransportCalculator) allNodes.concert.allTCalculators.get(calculatorFile), list);
    }
    linkSet.calculate();
  }
}
