/*
 * Builds a task of the type named by each Task element, lets it read its own settings, and stores
 * it by name. It then appends the tasks named in Run, in that order, to the calculation tree.
 */
package orchestra2.tasks;

import java.util.HashMap;

import orchestra2.kernel.ParameterList;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;

import org.w3c.dom.Element;

/** The tasks of a concert by name; the tasks named by Run go into the calculation tree. */
public class TaskPool {
  private final HashMap<String, Task> tasks = new HashMap<>();

  public void readFromXMLDom(Element root, ConcertBase cluster) throws ReadException {
    for (Element e : XML.getChildren(root, "Task")) {
      String type = e.getAttribute("type");
      String name = e.getAttribute("name");
      Task task;
      // Any type other than these five is a read error.
      switch (type) {
        case "InputTask":
          task = new InputTask(name, cluster.allNodes, cluster.allInputFileNames);
          break;
        case "OutputTask":
          task = new OutputTask(name, cluster.allNodes, cluster.allOutputFileNames);
          break;
        case "CalculateTask":
          task = new CalculateTask(name, cluster.allNodes);
          break;
        case "NodeLinkGroup":
          task = new NodeLinkGroup(name, cluster.allNodes);
          break;
        case "TaskGroup":
          task = new TaskGroup(name, cluster.allNodes);
          break;
        default:
          throw new ReadException("Unknown type " + type + " of task " + name);
      }
      task.readFromXMLDom(e, cluster);
      // A later task with the same name replaces the earlier one.
      tasks.put(name, task);
    }
    // Run is read after every task is stored, so it may name any of them; an unknown name is a
    // read error.
    String run = XML.getChildText(root, "Run");
    if (run != null) {
      ParameterList names = new ParameterList(run);
      for (int i = 0; i < names.size(); i++) {
        cluster.calculationTree.tasks.add(get(names.get(i)));
      }
    }
  }

  Task get(String name) throws ReadException {
    Task task = tasks.get(name);
    if (task == null) {
      throw new ReadException("Unknown task " + name);
    }
    return task;
  }
}
