package orchestra2.tasks;

import java.util.ArrayList;

import orchestra2.calculator.TransportCalculator;
import orchestra2.kernel.ReadException;
import orchestra2.parser.ParserException;

/**
 * Contains a collection of nodeLinks with a calculator
 * That can be used for transport in a nodeLinkGroup
 */
final class CalculatorAndLinkSet {

  final TransportCalculator calculator;
  final ArrayList<NodeLink> links;

  CalculatorAndLinkSet(TransportCalculator calculator, ArrayList<NodeLink> links) {
    this.calculator = calculator;
    this.links = links;
  }

  void calculate()
      throws ReadException, ParserException {
    // Links run in list order and share one calculator. An exception stops the remaining links.
    for (NodeLink link : links) {
      link.calculate(calculator);
    }
  }

}
