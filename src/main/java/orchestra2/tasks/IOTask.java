package orchestra2.tasks;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import orchestra2.kernel.FileID;
import orchestra2.kernel.ParameterList;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;
import orchestra2.node.Node;

import org.w3c.dom.Element;

/**
 * Class depicting a task involving reading or writing files or communicating
 * over a TCP/IP-poort
 *
 */
abstract class IOTask extends Task {

  String filename;
  ArrayList allIOFileNames;
  FileID fileID;
  Socket socket;
  String host;
  String port;
  /**
   * lijst met nodes, identificatoren
   */
  public ArrayList<Node> nodes;
  /**
   * lijst met nodes, identificatoren
   */
  public ParameterList nodesAsString;
  int nr_skip = 0;

  int skipped = 0;

  boolean keepOpen = true;
  boolean monitorProgress = true;

  IOTask(String type, String name, NodePool allNodes, ArrayList ss) {
    super(type, name, allNodes);
    // The file basket comes from the node pool's concert, so it must already be set when the task
    // is created.
    fileID = new FileID(allNodes.concert.fileBasket, "");
    allIOFileNames = ss;
  }

  @Override
  void readFromXMLDom(Element e, ConcertBase cluster)
      throws ReadException {
    fileID.name = XML.getChildText(e, "File");
    // "leeg", in any case, selects the default file name.
    if (fileID.name.equalsIgnoreCase("leeg")) {
      fileID.name = "diag.inp";
    }
    filename = fileID.name;
    // The name is added to the list given to the constructor.
    allIOFileNames.add(filename);
    nodesAsString = new ParameterList(XML.getChildText(e, "Nodes"));
    String tmp = XML.getChildText(e, "Skip");
    if (tmp != null) {
      // A Skip value that is not an integer throws NumberFormatException.
      nr_skip = Integer.parseInt(tmp);
    }
    host = XML.getChildText(e, "Host");
    port = XML.getChildText(e, "Port");

    tmp = XML.getChildText(e, "KeepOpen");
    if (tmp != null) {
      // Any value other than "true", in any case, turns this off. If the element is absent, the
      // default true stays.
      keepOpen = tmp.equalsIgnoreCase("true");
    }

    tmp = XML.getChildText(e, "MonitorProgress");
    if (tmp != null) {
      monitorProgress = tmp.equalsIgnoreCase("true");
    }

  }

  /** @return true on one run in every Skip + 1, the first included */
  boolean acting() {
    if (skipped > 0) {
      skipped--;
      return false;
    }
    skipped = nr_skip;
    return true;
  }

  /** @return true when Host and Port are given and the socket to them is open */
  boolean connect() throws IOException {
    if (host == null || port == null) {
      return false;
    }
    socket = new Socket(host, Integer.parseInt(port));
    return true;
  }

  @Override
  public String toString() {
    return (type + " " + name);
  }
}
