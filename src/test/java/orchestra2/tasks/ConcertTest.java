/*
 * Runs whole concerts from copies of the example files in a fresh temporary working directory,
 * with standard output captured, and checks out.dat, printed messages, socket output and
 * command-line flags. run() patches concert.xml by plain text replacement before reading and
 * running it, so each test varies one setting. assertCarbonateSpreads checks the balance the
 * example output must keep.
 */
package orchestra2.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import orchestra2.kernel.FileBasket;
import orchestra2.kernel.IO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConcertTest {
  @TempDir
  Path dir;
  /**
   * Collects everything printed during a test; stdout keeps the original stream for restore().
   */
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final PrintStream stdout = System.out;

  @BeforeEach
  void copyExamples() throws Exception {
    IO.modal = false;
    for (String f : new String[] {"concert.xml", "chem.inp", "logk.inp", "flow.inp", "in.dat", "out.dat"}) {
      // Copied for each test into its own folder, so edits never reach the examples.
      Files.copy(Path.of("examples", f), dir.resolve(f));
    }
    // FileBasket's directory and System.out are global, so both are reset after each test.
    FileBasket.setWorkingDirectory(dir.toString());
    System.setOut(new PrintStream(printed, true));
  }

  @AfterEach
  void restore() {
    System.setOut(stdout);
    FileBasket.setWorkingDirectory("");
  }

  /** runs the concert as main does after reading the arguments */
  private List<String[]> run(String from, String to) throws Exception {
    Path concert = dir.resolve("concert.xml");
    // String.replace changes nothing when from is absent; an empty pair leaves the file as it is.
    Files.writeString(concert, Files.readString(concert).replace(from, to));
    ConcertBase cb = new ConcertBase();
    cb.readFromXML(null, "concert.xml");
    cb.run();
    return Files.readAllLines(dir.resolve("out.dat")).stream().map(l -> l.split("\t")).collect(Collectors.toList());
  }

  private void assertCarbonateSpreads(List<String[]> out) {
    assertEquals("C.tot", out.get(0)[0]);
    // A header plus five blocks of three lines, one line per node.
    assertEquals(1 + 5 * 3, out.size());
    double first = Double.parseDouble(out.get(1)[0]);
    for (int line = 1; line < out.size(); line += 3) {
      double sum = 0;
      for (int n = 0; n < 3; n++) {
        double[] v = new double[6];
        for (int i = 0; i < 6; i++) {
          v[i] = Double.parseDouble(out.get(line + n)[i]);
        }
        // On each line, column 0 equals the sum of columns 2 to 4 within a relative 1e-9, and
        // column 5 is zero.
        assertEquals(v[0], v[2] + v[3] + v[4], 1e-9 * v[0]);
        assertEquals(0, v[5]);
        sum += v[0];
      }
      // The three lines of a block together keep a total of 1.02e-2.
      assertEquals(1.02e-2, sum, 1e-12);
    }
    double last = Double.parseDouble(out.get(out.size() - 3)[0]);
    assertTrue(last < first && first < 1e-2);
  }

  @Test
  void carbonateSpreadsOverTheNodesOnTwoThreads() throws Exception {
    assertCarbonateSpreads(run("", ""));
  }

  @Test
  void carbonateSpreadsOverTheNodesOnOneThread() throws Exception {
    assertCarbonateSpreads(run("<Threads>2</Threads>", "<Threads>1</Threads>"));
  }

  @Test
  void aModelInASubfolderIsFoundInTheWorkingDirectory() throws Exception {
    Files.createDirectory(dir.resolve("models"));
    Files.move(dir.resolve("chem.inp"), dir.resolve("models/chem.inp"));
    assertCarbonateSpreads(run("<Calculator>chem.inp", "<Calculator>models/chem.inp"));
  }

  @Test
  void aFirstNodeThatFailsOnItsOwnStartsFromTheLastOnOneThread() throws Exception {
    // The first line has a logact of 400; the output still holds a header and all three lines.
    Files.writeString(dir.resolve("in.dat"), "C.tot\tpH\tCO3-2.logact\n1e-3\t7\t400\n1e-3\t8\t-5\n1e-3\t9\t-5\n");
    Path concert = dir.resolve("concert.xml");
    // Threads is set to 1 first, so run's own replacement can edit the task list.
    Files.writeString(concert, Files.readString(concert).replace("<Threads>2</Threads>", "<Threads>1</Threads>"));
    List<String[]> out = run("in, chem, steps", "in, chem, out");
    assertEquals(4, out.size());
    assertEquals(3.8203048e-7, Double.parseDouble(out.get(1)[4]), 1e-14);
    for (int n = 1; n <= 3; n++) {
      assertEquals("0.0", out.get(n)[5]);
    }
  }

  @Test
  void repeatAndSkipCountTheSteps() throws Exception {
    IO.showprogress = true;
    try {
      List<String[]> out = run("<Repeat>10</Repeat>", "<Repeat>4</Repeat>");
      assertEquals(1 + 2 * 3, out.size());
      // With four repeats the output holds two blocks of three lines, and the progress line
      // reports 12 of 12 steps.
      assertTrue(printed.toString().contains("steps: out 12/12"));
    } finally {
      // showprogress is static, so it is reset even if an assertion fails.
      IO.showprogress = false;
    }
  }

  @Test
  void missingNodeStopsTheRun() throws Exception {
    run("<Nodes>n1, n2, n3</Nodes><Skip>", "<Nodes>n1, n9</Nodes><Skip>");
    assertTrue(printed.toString().contains("Task out names node n9, which does not exist"));
    assertEquals(1, Files.readAllLines(dir.resolve("out.dat")).size());
  }

  @Test
  void outputFileNeedsAHeader() throws Exception {
    // An empty out.dat has no first line naming the variables.
    Files.writeString(dir.resolve("out.dat"), "");
    run("", "");
    assertTrue(printed.toString().contains("Run stopped: File out.dat has no names of variables on its first line"));
  }

  @Test
  void outputLinesGoToHostAndPort() throws Exception {
    // Port 0 takes any free port on loopback; the reader stops after the 16 lines expected.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> {
        try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
          return in.lines().limit(1 + 5 * 3).collect(Collectors.toList());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      run("<Skip>1</Skip>", "<Skip>1</Skip><Host>127.0.0.1</Host><Port>" + server.getLocalPort() + "</Port>");
      // The timeout makes the test fail rather than hang if no lines arrive.
      List<String> lines = received.get(60, TimeUnit.SECONDS);
      assertTrue(lines.get(15).startsWith("0.00"));
      assertTrue(lines.get(0).startsWith("C.tot\tpH"));
    }
  }

  @Test
  void versionAndHelpPrintAndExit() throws Exception {
    for (String flag : new String[] {"-version", "-help"}) {
      // A separate JVM with the same Java home and class path, so main's exit cannot end the test
      // JVM; exit code 0 is expected even though the xml file does not exist.
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path"), ConcertBase.class.getName(), flag, "nonexisting.xml")
          .redirectErrorStream(true).start();
      String text = new String(p.getInputStream().readAllBytes());
      assertEquals(0, p.waitFor());
      assertTrue(text.startsWith(flag.equals("-help") ? "Possible arguments are:" : ConcertBase.version), text);
    }
  }
}
