package orchestra2.tasks;

import java.io.IOException;

import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;

import org.w3c.dom.Element;

/** An action of a concert, read from a Task element and run by the TaskRunner. */
abstract class Task {
  final String type;
  final String name;
  final NodePool allNodes;

  Task(String type, String name, NodePool allNodes) {
    this.type = type;
    this.name = name;
    this.allNodes = allNodes;
  }

  abstract void readFromXMLDom(Element e, ConcertBase cluster) throws ReadException;

  abstract void run(TaskRunner runner) throws IOException;

  /** @return the whole number in the child element with this tag, or the default value */
  static int intValue(Element e, String tag, int value) {
    String text = XML.getChildText(e, tag);
    return text == null ? value : Integer.parseInt(text);
  }
}
