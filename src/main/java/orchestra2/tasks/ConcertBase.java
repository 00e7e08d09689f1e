package orchestra2.tasks;

import java.io.IOException;
import java.util.ArrayList;

import orchestra2.calculator.Calculator;
import orchestra2.kernel.FileBasket;
import orchestra2.kernel.FileID;
import orchestra2.kernel.IO;
import orchestra2.kernel.OrchestraException;
import orchestra2.kernel.OrchestraReader;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.XML;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ConcertBase is the class that runs an Orchestra cluster
 *
 * <p>Methods as readfromFile(FileBasket fileBasket, String filename) reads in
 * and checks the xml description of the <p> Clusters: which calculators, nodes
 * and links are used <p> the tasks: actions to be undertaken by clusters and
 * control the calculation and parallel computing and all file IO
 * </p>
 * <p>
 * The main mathematical dirty work is done by the <i>Calculator</i> classes
 * </p>
 * <p>
 * The <i>Node</i> class contains information about chemicals and concentrations that are transported
 * </p>
 */
public class ConcertBase {

  /**
   * pool of all calculators in this concert, each with its type and name
   */
  CalculatorPool allCalculators;
  /**
   * pool of all calculators used in this simcomp, each with its type and name
   */
  TCalculatorPool allTCalculators;
  /**
   * pool of all tasks used in this simcomp
   */
  public TaskPool allTasks;
  /**
   * pool of all (informationheavy) nodes in this simcom
   */
  public NodePool allNodes;
  ArrayList<String> allOutputFileNames;
  ArrayList<String> allInputFileNames;
  /**
   * the tree with actions to be performed
   */
  TaskGroup calculationTree;
  TaskRunner taskRunner;
  /**
   * system to store, save and open data
   */
  public FileBasket fileBasket;
  /**
   * version number to keep track of software
   */
  public static String version = "21 August 2024 07:58";

  /**
   * Calls main of this ConcertBase, the program start.
   *
   * @throws ReadException
   */
  public void dummy() throws ReadException {
    // The array holds one null element.
    main(new String[1]);
  }

  /**
   * Reads in an Orchestra simulation
   */
  public void readFromXML(FileBasket fb, String filename)
      throws ReadException {
    try {
      // A missing file is reported as a ReadException naming the file, not as an I/O error.
      if (!FileBasket.fileExists(fb, filename)) {
        throw new ReadException("Non existing concert file " + filename);
      }
      // The reader is closed even if parsing throws. An IOException is passed on as a
      // ReadException carrying only its message.
      try (OrchestraReader fConcert = OrchestraReader.getExpandingFileReader(new FileID(fb, filename))) {
        readFromXML(fb, fConcert, this);
      }

    } catch (IOException e) {
      throw new ReadException(e.getMessage());
    }
  }

  /**
   * Reads in an Orchestra simulation
   */
  public void readFromXML(FileBasket fb, OrchestraReader in, ConcertBase parent)
      throws ReadException {
    // fileBasket must be set before tasks are read, because IOTask takes the file basket from the
    // node pool's concert. All pools are recreated, so a second read replaces the previous model.
    fileBasket = fb;

    allNodes = new NodePool(this);
    allCalculators = new CalculatorPool(this);
    allTCalculators = new TCalculatorPool(this);
    allTasks = new TaskPool();
    allInputFileNames = new ArrayList<>();
    allOutputFileNames = new ArrayList<>();
    calculationTree = new TaskGroup("Run", allNodes);
    Document dom = XML.createDomDocumentFromReader(in);
    Element root = dom.getDocumentElement();
    allNodes.readFromXMLDom(root);

    // Tasks are read after the nodes, with this ConcertBase as their cluster.
    allTasks.readFromXMLDom(root, this);

  }

  /**
   * needs to be written to be able to start from intermediate results
   *
   * @param filename
   */
  public void writeToXML(String filename) {

  }

  /**
   * initialise, read chemistry and run all
   *
   * @throws ReadException
   */
  public void run()
      throws ReadException {
    try {
      allNodes.defineNodeType();
      try {
        // If a calculator fails to initialise, the run stops here and no task is started.
        allCalculators.initialise();
        allTCalculators.initialise();
      } catch (ReadException ex) {
        IO.showMessage("Sorry something went wrong initialising a calculator: " + ex.getMessage());
        return;
      }
      // Output file names are read with true, input file names with false.
      allNodes.nodeType.readGlobalFileVariables(this.allOutputFileNames, fileBasket, true);
      allNodes.nodeType.readGlobalFileVariables(this.allInputFileNames, fileBasket, false);
      // Global output variables are added to the calculators before the node type collects globals
      // from each calculator.
      allCalculators.addGlobalVariables(allNodes.nodeType.tmpOutputVariables);
      for (Calculator c : allCalculators.getAllCalculators()) {
        allNodes.nodeType.useGlobalVariablesFromCalculator(c);
      }
      for (Calculator c : allTCalculators.getAllCalculators()) {
        allNodes.nodeType.useGlobalVariablesFromCalculator(c);
      }

    } catch (OrchestraException ex) {
      // Any other OrchestraException is only shown. Node initialisation and the task run still go
      // ahead.
      IO.showMessage("concertbase line 135 " + ex.getMessage());
    }
    allNodes.initialise();
    taskRunner = new TaskRunner(calculationTree);
    if (IO.modal) {
      // The toolbar is only created in modal mode.
      taskRunner.createToolBarInFrame();
    }
    taskRunner.startRunning();
    taskRunner = null;
  }

  /**
   * Opens a file with commands to run a simulation and runs it
   *
   * @param args Commandline arguments
   * <pre>
   * Possible arguments are:
   *  <b>filenaam</b>  // concert input file name
   *  <b>-concertfile</b> filenaam // input file name
   *  -concertfile bestand.inp // run file called bestand.inp
   *  -home directory // use default concertfile, go to home directory
   *  <b>-nographics</b>     // prevents graphical output
   *  <b>-nomodal</b> ...    // turns modal = false;
   *  <b>-showprogress</b> // shows progress in command line
   *  <b>-version</b>      // returns version number
   *  <b>-help</b>?        // shows this message
   * </pre>
   *
   * @throws ReadException
   */
  public static void main(String[] args) throws ReadException {

    // Arguments are matched case-insensitively, left to right. Any argument not recognised is
    // taken as the file name, and the last one wins. A -concertfile or -home without a value at
    // the end is ignored. -version and -help exit before later arguments are read.
    ConcertBase cb = new ConcertBase();
    // make preferences available
    FileBasket.getPreferences();

    String filenaam = "concert.xml";
    if (args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        switch (args[i].toLowerCase()) {
          case "-concertfile":
            i++;
            if (i >= args.length) {
              break;
            }
            filenaam = args[i];
            break;
          case "-nographics":
          case "-nomodal":
            IO.modal = false;
            break;
          case "-version":
            System.out.println(ConcertBase.version);
            System.exit(0);
            break;
          case "-showprogress":
            IO.showprogress = true;
            break;
          case "/?":
          case "?":
          case "-help":
            System.out.println("Possible arguments are:");
            System.out.println("no flags, will use concert.xml as default input file");
            System.out.println("<filename>  // input file name");
            System.out.println("-concertfile <filename>  // run with given concert file");
            System.out.println("-nomodal      // prevents graphical output");
            System.out.println("-nographics   // prevents graphical output");
            System.out.println("-version      // returns version number");
            System.out.println("-showprogress // shows progress bar even when graphical output is switched off");
            System.out.println("-home <directoryname> // sets working directory to directoryname");
            System.exit(0);
            break;
          case "-home":
            i++;
            if (i >= args.length) { // problem: no directory name given
              break;
            }
            System.out.println("Setting working directory to: " + args[i]);
            FileBasket.setWorkingDirectory(args[i]);
            break;

          default:
            filenaam = args[i];
            break;
        }
      }
    }

    cb.readFromXML(null, filenaam);
    IO.println("Running " + filenaam + " .....");
    cb.run();
    // System.exit ends the JVM even if worker threads are still blocked on their queues.
    System.exit(0);
  }

}
