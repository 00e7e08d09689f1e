/*
 * Calculates a list of nodes either serially or by spreading them over a pool of worker threads.
 * The first call creates a local stop flag as a child of the external one, can seed nodes from a
 * calculated start node, splits the nodes into fixed-size arrays and starts the workers. Later
 * calls reuse the same arrays and queues and only re-queue them, so the node list must stay the
 * same between calls. processNodes blocks until every queued set is returned, then retries failed
 * nodes serially in the calling thread.
 */
package orchestra2.tasks;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import orchestra2.calculator.Calculator;
import orchestra2.kernel.ExitException;
import orchestra2.kernel.IO;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.StopFlag;
import orchestra2.node.Node;
import orchestra2.parser.ParserException;

 /**
 * Class takes a set of nodes and creates a set of CalculationThreads to perform computation
 */

class CalculationThreadManager {

  /**
   * True until the first processNodes call has done its setup; later calls take the reuse paths.
   */
  boolean firstTimeCalled = true;
  private final Calculator calculator;
  StopFlag localStopFlag;
  StopFlag externalStopFlag;
  int nrThreads = 0;
  BlockingQueue<Node[]> nodeSetsToDo;
  BlockingQueue<Node[]> nodeSetsFinished;
  /**
   * Filled concurrently by the workers with nodes whose calculation returned false.
   */
  BlockingQueue<Node> failedNodes;
  /**
   * Built once on the first multi-thread call and re-queued unchanged on every later call.
   */
  ArrayList<Node[]> nodeSets;
  /**
   * Number of finished sets waitForProcessedNodes must take before it returns.
   */
  int nrNodeSetsTodo = 0;
  /**
   * In serial mode 0 and 1 select options 0 and 1 of calculateAllNodesSingleThread and any other
   * value selects 2; in parallel mode 1 seeds every node from one calculated node.
   */
  int memoryOption = 0;
  /**
   * Nodes per set; zero or less means the size is derived from the node and thread counts.
   */
  private int preferedSetSize = 0;

  /**
   * Constructs the manager for threads for calculations
   *
   * @param nrThreads
   * @param c
   * @param stopFlag
   * @param memoryOption
   * @param preferedSetSize
   */
  CalculationThreadManager(int nrThreads, Calculator c, StopFlag stopFlag, int memoryOption, int preferedSetSize)
    throws ReadException {
    this.nrThreads = nrThreads;
    this.externalStopFlag = stopFlag;
    this.calculator = c;
    this.memoryOption = memoryOption;
    this.preferedSetSize = preferedSetSize;
  }

  /**
   * Sophisticated way to calculate all nodes in sequence
   *
   * @param nodes
   * @param option - chooses which node is used as a start estimate
   * @param nodeToBeCopied
   * @return true if all are successful
   * @throws orchestra2.kernel.ReadException
   * @throws orchestra2.parser.ParserException
   * @throws orchestra2.kernel.ExitException
   */
  boolean calculateAllNodesSingleThread(ArrayList<Node> nodes, int option, Node nodeToBeCopied)
    throws ReadException, ParserException, ExitException {
    // prevNode is the last node that calculated successfully and serves as a start estimate for
    // the next node.
    Node prevNode = null;
    // A single node is calculated directly, ignoring option and nodeToBeCopied.
    if (nodes.size() == 1) {
      return (calculator.calculate(nodes.get(0), externalStopFlag));
    }
    for (Node node : nodes) {
      boolean ok = true;
      // Option 0 tries the node as it is first, option 1 starts from nodeToBeCopied, option 2
      // starts from the previous node; any other option leaves ok true without calculating.
      switch (option) {
        case 0:
          // Calculate directly, on failure kickstart with the previous node, then with nodeToBeCopied
          ok = calculator.calculate(node, externalStopFlag);
          if (!ok && prevNode != null) {
            calculator.copyUnknowns(prevNode, node);
            ok = calculator.calculate(node, externalStopFlag);
          }
          if (!ok && nodeToBeCopied != null) {
            calculator.copyUnknowns(nodeToBeCopied, node);
            ok = calculator.calculate(node, externalStopFlag);
          }
          break;
        case 1:
          // Use nodeToBeCopied as a kickstart
          if (nodeToBeCopied != null) {
            calculator.copyUnknowns(nodeToBeCopied, node);
            ok = calculator.calculate(node, externalStopFlag);
            if (!ok && prevNode != null) {
              calculator.copyUnknowns(prevNode, node);
              ok = calculator.calculate(node, externalStopFlag);
            }
          }
          break;
        case 2:
          // The first node has no predecessor and is calculated from its own state.
          if (prevNode != null) {
            calculator.copyUnknowns(prevNode, node);
            ok = calculator.calculate(node, externalStopFlag);
            if (!ok && nodeToBeCopied != null) {
              calculator.copyUnknowns(nodeToBeCopied, node);
              ok = calculator.calculate(node, externalStopFlag);
            }
          } else {
            ok = calculator.calculate(node, externalStopFlag);
            if (!ok && prevNode != null) {
              calculator.copyUnknowns(prevNode, node);
              ok = calculator.calculate(node, externalStopFlag);
            }
          }
          break;
        default:
          break;
      }
      // Stops at the first node that fails every try, leaving the nodes after it uncalculated for
      // this run.
      if (!ok) {
        return (false);
      }
      if (externalStopFlag.cancelled) {
        return (false);
      }
      prevNode = node;
    }
    return (true);
  }

  void processNodes(ArrayList<Node> nodes)
    throws ReadException, ParserException, ExitException {
    // Example: 3 nodes and 8 threads give 3 threads; this happens only on the first call, so the
    // pool size stays fixed afterwards.
    if (firstTimeCalled && nrThreads > nodes.size()) {
      nrThreads = nodes.size();
    }
    if (nrThreads == 1) {
      if (firstTimeCalled) {
        firstTimeCalled = false;
        localStopFlag = new StopFlag();
        externalStopFlag.addChild(localStopFlag);
        int serialMemoryOption = 2;
        if (memoryOption == -1) {
          serialMemoryOption = 2;
        }
        if (memoryOption == 1) {
          serialMemoryOption = 1;
        }
        if (memoryOption == 0) {
          serialMemoryOption = 0;
        }
        // Clones are calculated so the listed nodes stay untouched; the clone only serves as a
        // start estimate, taken from the first node or, if that fails, the last.
        Node node = nodes.get(0).clone();
        boolean calculated = calculator.calculate(node, localStopFlag);
        if (!calculated) {
          IO.println("First node not successful, trying last node.....");
          node = nodes.get(nodes.size() - 1).clone();
          calculated = calculator.calculate(node, localStopFlag);
        }
        if (!calculated) {
          IO.println("First and last nodes were not successful");
        }
        // If the chosen option fails at some node, the whole list is run again with option 0,
        // which tries each node directly before copying estimates.
        if (!calculateAllNodesSingleThread(nodes, serialMemoryOption, node)) {
          IO.println("Other options did not work use option 0");
          calculateAllNodesSingleThread(nodes, 0, node);
        }
      } else {
        // Later calls use the list's first node as the fallback estimate.
        calculateAllNodesSingleThread(nodes, 0, nodes.get(0));
      }
      return;
    }

    if (firstTimeCalled) {
      firstTimeCalled = false;
      localStopFlag = new StopFlag();
      externalStopFlag.addChild(localStopFlag);
      // With memoryOption 1 every node starts from the unknowns of one calculated clone, the first
      // node's or, on failure, the last node's.
      if (memoryOption == 1) {
        Node node = nodes.get(0).clone();
        if (!calculator.calculate(node, localStopFlag)) {
          node = nodes.get(nodes.size() - 1).clone();
          calculator.calculate(node, localStopFlag);
        }
        for (Node nd : nodes) {
          calculator.copyUnknowns(node, nd);
        }
      }

      nodeSetsToDo = new LinkedBlockingQueue<Node[]>();
      nodeSetsFinished = new LinkedBlockingQueue<Node[]>();
      failedNodes = new LinkedBlockingQueue<Node>();
      nodeSets = new ArrayList<Node[]>();
      int nodeSetSize;
      // Example: 100 nodes and 4 threads give 100 / 16 = 6 nodes per set, so 17 sets with the last
      // holding 4; the minimum is one node per set.
      if (preferedSetSize <= 0) {
        nodeSetSize = Math.max(1, nodes.size() / (nrThreads * 4));
      } else {
        nodeSetSize = preferedSetSize;
      }

      IO.println("Set size: " + nodeSetSize);

      int p = 0;
      int set_counter = 0;
      // Cuts the list into consecutive arrays of nodeSetSize, the last possibly shorter; the list
      // must not be empty, as nodes.get(0) is read first.
      do {
        ArrayList<Node> tmp = new ArrayList<Node>();
        for (int j = 0; j < nodeSetSize; j++) {
          tmp.add(nodes.get(p));
          p++;
          if (p >= nodes.size()) {
            break;
          }
        }
        nodeSets.add(tmp.toArray(new Node[1]));
        set_counter++;
      } while (p < nodes.size());
      IO.println("nr sets: " + set_counter + " " + nodeSets.size());
      nrNodeSetsTodo = nodeSets.size();

      nodeSetsToDo.addAll(nodeSets);

      final ExecutorService exec;
      // Each worker gets its own calculator clone, while all workers share the queues, the failed
      // queue and the local stop flag.
      exec = Executors.newFixedThreadPool(nrThreads);
      for (int j = 0; j < nrThreads; j++) {
        exec.execute(() -> {
          exec.execute(new CalculationThread(this, calculator.clone(),
                  nodeSetsToDo, nodeSetsFinished, localStopFlag));
        });
      }

      waitForProcessedNodes();
    } else {
      // Reuse path: the same arrays are queued again and counted down as before.
      nrNodeSetsTodo = nodeSets.size();

      nodeSetsToDo.addAll(nodeSets);
      waitForProcessedNodes();
    }

    // Failed nodes are drained and recalculated serially with option 1, seeded from the first node
    // of the list.
    if (failedNodes.size() > 0) {
      ArrayList<Node> failed = new ArrayList<Node>();
      for (Node failedNode : failedNodes) {
        try {
          failed.add(failedNodes.take());
        } catch (InterruptedException ex) {
        }
      }
      boolean succes = calculateAllNodesSingleThread(failed, 1, nodes.get(0));
      if (succes) {
        IO.print("Recovered an initially failed calculation.");
      }
    }

  }

  /**
   * Takes one finished set per loop pass until all queued sets are counted; on cancellation it
   * empties every queue and returns early. The elapsed nanoseconds are returned but processNodes
   * does not use them.
   */
  private long waitForProcessedNodes() {
    // Wait for the procesed Nodes
    long startTime = System.nanoTime();
    try {
      int nrNodeSets = nrNodeSetsTodo;
      while (nrNodeSets > 0) {
        nodeSetsFinished.take();

        if (localStopFlag.cancelled) {
          nodeSetsToDo.clear();
          nodeSetsFinished.clear();
          failedNodes.clear();
          break;
        }

        nrNodeSets--;
      }
    } catch (InterruptedException ex) {
    }

    return System.nanoTime() - startTime;
  }

  /**
   * Called by workers on errors: raises the external stop flag and wakes workers blocked on the
   * to-do queue.
   */
  synchronized void stop() {
    if (localStopFlag == null) {
      return;
    }
    // Before the first multi-thread call there are no queues or workers, as in serial mode, so
    // there is nothing to wake.
    if (nodeSetsToDo == null) {
      return;
    }
    externalStopFlag.pleaseStop("Final stop calculationThreadManager");
    // empty node sets wake up the waiting threads
    for (int i = 0; i <= nrThreads; i++) {
      try {
        nodeSetsToDo.put(new Node[0]);
      } catch (InterruptedException ex) {
      }
    }
  }

}
