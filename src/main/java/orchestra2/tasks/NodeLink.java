package orchestra2.tasks;

import orchestra2.calculator.TransportCalculator;
import orchestra2.kernel.ReadException;
import orchestra2.node.Node;
import orchestra2.parser.ParserException;

/** A link between two nodes, along which a TransportCalculator moves amounts. */
class NodeLink {
  /**
   * The same Node objects as in the NodePool, not copies, so changes show in later tasks.
   */
  final Node first;
  final Node second;

  NodeLink(Node first, Node second) {
    this.first = first;
    this.second = second;
  }

  void calculate(TransportCalculator calculator) throws ReadException, ParserException {
    calculator.calculate(first, second);
  }
}
