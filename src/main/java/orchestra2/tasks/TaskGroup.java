/*
 * Looks up its child tasks by name when read, and runs them in order, repeat times, checking the
 * stop flag before each task and reporting progress after it.
 */
package orchestra2.tasks;

import java.io.IOException;
import java.util.ArrayList;

import orchestra2.kernel.ExitException;
import orchestra2.kernel.ParameterList;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;

import org.w3c.dom.Element;

/** Runs its tasks in order, Repeat times. */
class TaskGroup extends Task {
  final ArrayList<Task> tasks = new ArrayList<>();
  int repeat = 1;

  TaskGroup(String name, NodePool allNodes) {
    super("TaskGroup", name, allNodes);
  }

  @Override
  void readFromXMLDom(Element e, ConcertBase cluster) throws ReadException {
    ParameterList names = new ParameterList(XML.getChildText(e, "Tasks"));
    for (int i = 0; i < names.size(); i++) {
      tasks.add(cluster.allTasks.get(names.get(i)));
    }
    repeat = intValue(e, "Repeat", 1);
  }

  @Override
  void run(TaskRunner runner) throws IOException {
    int done = 0;
    for (int r = 0; r < repeat; r++) {
      for (Task task : tasks) {
        if (runner.stopFlag.isCancelled()) {
          throw new ExitException("Run stopped");
        }
        task.run(runner);
        // done counts across repeats, so with Repeat 3 and 2 tasks the progress goes from 1/6 up
        // to 6/6.
        runner.progress(name + ": " + task.name, ++done, repeat * tasks.size());
      }
    }
  }
}
