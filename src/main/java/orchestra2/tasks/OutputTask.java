/*
 * Does nothing unless acting() allows it. On the first run it resolves its nodes, reads the header
 * from its file, and rewrites that file starting with the header; later runs write to the open
 * writer or append to the file.
 */
package orchestra2.tasks;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringJoiner;

import orchestra2.kernel.FileBasket;
import orchestra2.node.Node;
import orchestra2.node.NodeType;

/**
 * Writes a tab-separated line of values per node, of the variables named on the first line of its
 * file; the file is written anew with that header on the first run.
 */
class OutputTask extends IOTask {
  private String[] header;
  private Writer out;

  OutputTask(String name, NodePool allNodes, ArrayList<String> files) {
    super("OutputTask", name, allNodes, files);
  }

  @Override
  void run(TaskRunner runner) throws IOException {
    if (!acting()) {
      return;
    }
    if (header == null) {
      nodes = allNodes.getNodes(nodesAsString, this);
      header = NodeType.readNames(fileID.fileBasket, filename);
      out = open(false);
      out.write(String.join("\t", header) + "\n");
    } else if (out == null) {
      out = open(true);
    }
    for (Node node : nodes) {
      StringJoiner line = new StringJoiner("\t", "", "\n");
      for (String variable : header) {
        int i = node.nodeType.index(variable);
        // A header name that the node type lacks is written as NaN instead of failing.
        line.add(String.valueOf(i < 0 ? Double.NaN : node.values[i]));
      }
      out.write(line.toString());
    }
    // The flush writes out each run's lines even when the writer stays open for the next run.
    out.flush();
    if (!keepOpen) {
      out.close();
      out = null;
    }
  }

  private Writer open(boolean append) throws IOException {
    if (connect()) {
      return new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    }
    return new BufferedWriter(new FileWriter(FileBasket.getFullFileName(filename), append));
  }
}
