package orchestra2.tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import orchestra2.kernel.FileBasket;
import orchestra2.kernel.ReadException;
import orchestra2.node.Node;

/** Reads a header line of names, then on each run the next line of values for each of its nodes. */
class InputTask extends IOTask {
  private BufferedReader in;
  private String[] header;
  private int blocksRead = 0;

  InputTask(String name, NodePool allNodes, ArrayList<String> files) {
    super("InputTask", name, allNodes, files);
  }

  @Override
  void run(TaskRunner runner) throws IOException {
    if (!acting()) {
      return;
    }
    if (nodes == null) {
      nodes = allNodes.getNodes(nodesAsString, this);
    }
    if (in == null) {
      in = new BufferedReader(connect() ? new InputStreamReader(socket.getInputStream())
          : FileBasket.getFileReader(fileID.fileBasket, filename));
      // The header is read on every reopen, as a new reader starts at the first line.
      header = nextLine(null);
      // a file closed after the previous run is read on from the next block
      for (int i = 0; i < blocksRead * nodes.size(); i++) {
        // Each block is one line per node: after 2 runs with 3 nodes, 6 lines are skipped.
        in.readLine();
      }
    }
    for (Node node : nodes) {
      String[] words = nextLine(node);
      // Columns beyond the shorter of header and line are ignored.
      for (int j = 0; j < header.length && j < words.length; j++) {
        // Every header name must be in the node type; index gives -1 otherwise.
        node.values[node.nodeType.index(header[j])] = Double.parseDouble(words[j]);
      }
    }
    // Counted after the whole block is read, so the skip on reopen matches the lines consumed.
    blocksRead++;
    if (!keepOpen) {
      in.close();
      in = null;
    }
  }

  private String[] nextLine(Node node) throws IOException {
    String line = in.readLine();
    if (line == null) {
      // A null node means the header line was expected.
      throw new ReadException("Input " + filename + " has no line " + (node == null ? "of names" : "for node " + node.name));
    }
    return line.trim().split("\\s+");
  }
}
