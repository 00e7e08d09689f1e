package orchestra2.tasks;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import orchestra2.kernel.ExitException;
import orchestra2.kernel.IO;
import orchestra2.kernel.StopFlag;

/** Runs the calculation tree; in modal mode with a small window of a Stop button and a progress bar. */
class TaskRunner {
  final TaskGroup tree;
  /** the run's flag, which every task and calculator gets */
  final StopFlag stopFlag = new StopFlag();
  private JFrame frame;
  private JProgressBar bar;

  TaskRunner(TaskGroup tree) {
    this.tree = tree;
  }

  void createToolBarInFrame() {
    frame = new JFrame("Concert");
    JButton stop = new JButton("Stop");
    // The button only sets the flag; tasks see it at their next check.
    stop.addActionListener(e -> stopFlag.pleaseStop("Stop pressed"));
    bar = new JProgressBar();
    bar.setStringPainted(true);
    bar.setPreferredSize(new Dimension(320, 24));
    frame.setLayout(new FlowLayout());
    frame.add(stop);
    frame.add(bar);
    frame.pack();
    frame.setVisible(true);
  }

  void startRunning() {
    try {
      tree.run(this);
      // A stop after the last check still reports as stopped.
      IO.println(stopFlag.isCancelled() ? "Run stopped" : "Run finished");
    } catch (ExitException e) {
      IO.println("Run stopped");
    } catch (IOException e) {
      // Read and I/O failures end the run with a message instead of propagating.
      IO.showMessage("Run stopped: " + e.getMessage());
    } finally {
      // The window closes on every outcome.
      if (frame != null) {
        frame.dispose();
      }
    }
  }

  /** shows the steps done of a group's total */
  void progress(String step, int done, int total) {
    if (IO.showprogress) {
      IO.println(step + " " + done + "/" + total);
    }
    if (bar != null) {
      // Swing components are changed on the event thread; the lambda captures this call's values.
      SwingUtilities.invokeLater(() -> {
        bar.setMaximum(total);
        bar.setValue(done);
        bar.setString(step + " " + done + "/" + total);
      });
    }
  }
}
