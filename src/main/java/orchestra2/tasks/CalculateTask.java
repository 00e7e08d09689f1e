/*
 * Reads from its Task element the model file, the node names, the thread count and two more
 * integer options, and registers the model file with the concert's calculators. On the first run
 * it resolves the nodes and builds one CalculationThreadManager, which every later run reuses on
 * the same node list.
 */
package orchestra2.tasks;

import java.io.IOException;
import java.util.ArrayList;

import orchestra2.kernel.ParameterList;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;
import orchestra2.node.Node;

import org.w3c.dom.Element;

/** Calculates its nodes with the calculator of its model file, on Threads threads. */
class CalculateTask extends Task {
  private String calculatorFile;
  private ParameterList nodeNames;
  private int threads;
  private int memoryOption;
  private int setSize;
  private ArrayList<Node> nodes;
  private CalculationThreadManager manager;

  CalculateTask(String name, NodePool allNodes) {
    super("CalculateTask", name, allNodes);
  }

  @Override
  void readFromXMLDom(Element e, ConcertBase cluster) throws ReadException {
    calculatorFile = XML.getChildText(e, "Calculator");
    cluster.allCalculators.add(calculatorFile);
    nodeNames = new ParameterList(XML.getChildText(e, "Nodes"));
    threads = intValue(e, "Threads", 1);
    memoryOption = intValue(e, "MemoryOption", 0);
    setSize = intValue(e, "SetSize", 0);
  }

  @Override
  void run(TaskRunner runner) throws IOException {
    // The calculator is looked up here rather than in readFromXMLDom, because CalculatorPool only
    // creates its calculators in initialise.
    if (manager == null) {
      nodes = allNodes.getNodes(nodeNames, this);
      manager = new CalculationThreadManager(threads, allNodes.concert.allCalculators.get(calculatorFile),
          runner.stopFlag, memoryOption, setSize);
    }
    manager.processNodes(nodes);
  }
}
