/*
 * Keeps the nodes of a concert in three steps that must come in order. readFromXMLDom stores each
 * Node element's name/value pairs, defineNodeType makes a NodeType of every variable name given,
 * and initialise builds the Node objects after other variables may have been added to that type.
 * Tasks then look nodes up by name.
 */
package orchestra2.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import orchestra2.kernel.ParameterList;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;
import orchestra2.node.Node;
import orchestra2.node.NodeType;

import org.w3c.dom.Element;

/** The named nodes of a concert, each given as name/value pairs in a Node element. */
public class NodePool {
  final ConcertBase concert;
  public NodeType nodeType;
  private final Map<String, Map<String, Double>> givenValues = new LinkedHashMap<>();
  private final Map<String, Node> nodes = new HashMap<>();

  public NodePool(ConcertBase concert) {
    this.concert = concert;
  }

  public void readFromXMLDom(Element root) throws ReadException {
    for (Element e : XML.getChildren(root, "Node")) {
      String[] words = e.getTextContent().trim().split("\\s+");
      Map<String, Double> values = new LinkedHashMap<>();
      try {
        // Words are read as pairs; a last unpaired word is ignored, so "pH 7 C" sets only pH.
        for (int i = 0; i + 1 < words.length; i += 2) {
          values.put(words[i], Double.parseDouble(words[i + 1]));
        }
      } catch (NumberFormatException ex) {
        throw new ReadException("Node " + e.getAttribute("name") + " has a value that is no number: " + ex.getMessage());
      }
      // A later Node element with the same name replaces the earlier values.
      givenValues.put(e.getAttribute("name"), values);
    }
  }

  /** makes the node type of the names given in the nodes */
  public void defineNodeType() {
    nodeType = new NodeType();
    for (Map<String, Double> values : givenValues.values()) {
      values.keySet().forEach(nodeType::add);
    }
  }

  /** gives each node its values, once all variables are in the node type */
  public void initialise() {
    givenValues.forEach((name, values) -> {
      // Nodes are made only now, because a Node's array takes the size of the type when it is
      // created; variables not given stay NaN.
      Node node = new Node(nodeType);
      node.name = name;
      values.forEach((variable, value) -> node.values[nodeType.index(variable)] = value);
      nodes.put(name, node);
    });
  }

  Node getNode(String name, Task task) throws ReadException {
    Node node = nodes.get(name);
    if (node == null) {
      throw new ReadException("Task " + task.name + " names node " + name + ", which does not exist");
    }
    return node;
  }

  ArrayList<Node> getNodes(ParameterList names, Task task) throws ReadException {
    ArrayList<Node> result = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      result.add(getNode(names.get(i), task));
    }
    return result;
  }
}
