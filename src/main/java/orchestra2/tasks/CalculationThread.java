/*
 * Worker loop that takes an array of nodes from the shared to-do queue, calculates each node with
 * its own calculator and puts the same array onto the finished queue, where the manager counts it.
 * Nodes whose calculation returns false go into the manager's failed queue. Read or parser errors
 * and exit requests stop the manager.
 */
package orchestra2.tasks;

import java.util.concurrent.BlockingQueue;

import orchestra2.calculator.Calculator;
import orchestra2.kernel.ExitException;
import orchestra2.kernel.IO;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.StopFlag;
import orchestra2.node.Node;
import orchestra2.parser.ParserException;

 /**
 * Thread that takes a set of Nodes, calculates them and puts the set in the queue
 * Often several threads are running parallel this way
 *
 */
class CalculationThread implements Runnable {

  Calculator calculator;
  BlockingQueue<Node[]> nodesToDo;
  BlockingQueue<Node[]> nodesFinished;
  StopFlag stopFlag;
  Node[] nodeSet = null;
  CalculationThreadManager ctm;

  public CalculationThread(CalculationThreadManager ctmIn, Calculator c, BlockingQueue<Node[]> nodesToDo,
          BlockingQueue<Node[]> nodesFinished, StopFlag stop) {
    calculator = c;
    this.nodesToDo = nodesToDo;
    this.nodesFinished = nodesFinished;
    stopFlag = stop;
    ctm = ctmIn;
    calculator.switchOnIIA = true;
  }

  @Override
  public void run() {
    // The stop flag is only checked after a set is finished, so a worker blocked in take wakes up
    // only when a set arrives, such as the empty sets put by stop().
    do {
      try {
        nodeSet = nodesToDo.take();
      } catch (InterruptedException ex) {
      }
      try {
        for (Node node : nodeSet) {
          boolean ok = calculator.calculate(node, stopFlag);
          if (!ok) {
            ctm.failedNodes.add(node);
          }
        }
      } catch (ReadException | ParserException re) {
        IO.showMessage(re);
        ctm.stop();
      } catch (ExitException exit) {
        stopFlag.pleaseStop("CalculationThread pleasestop");
        ctm.stop();
      } finally {
        // The set is returned even after an exception, so the manager's countdown of finished sets
        // still advances.
        try {
          nodesFinished.put(nodeSet);
        } catch (InterruptedException ex) {
        }
      }
    } while (!stopFlag.cancelled);
  }
}
