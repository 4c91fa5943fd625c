/*
 * Runs Main end to end against the CLI named by PATHTOSF and checks what it writes under
 * sfpackages and what a retrieve leaves under force-app. A @Before step clears earlier output so
 * each test starts from an empty scratch folder. The range and script tests first run Main with
 * the alias alone so the manifests exist.
 */
package com.calnorix.sf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

// Runs in the folder Surefire starts in (target/scratch), with PATHTOSF set to stubs/sf and its demo org.
public class MainTest {
  static final String RETRIEVED = "force-app/main/default/";

  @Before
  public void cleanScratchFolder() throws Exception {
    // Also removes "large", which the pipe test builds.
    for (String name : new String[] {"sfpackages", "force-app", "large"}) {
      Path dir = Paths.get(name);
      if (Files.exists(dir)) {
        try (Stream<Path> paths = Files.walk(dir)) {
          // Reverse order visits children before their parents, so each directory is already empty
          // when File.delete reaches it.
          paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
      }
    }
  }

  static String read(String name) throws Exception {
    return Files.readString(Paths.get(name));
  }

  @Test
  public void noArgumentPrintsUsageAndWritesNothing() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures stdout; the finally block restores it even if main throws, so later tests still
    // print.
    System.setOut(new PrintStream(printed));
    try {
      Main.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("Usage: java -jar deploy.jar <sfalias>"));
    assertFalse(new File("sfpackages").exists());
  }

  @Test
  public void aliasAloneWritesOneWildcardManifestPerTypeButStaticResourceAndTheScript() throws Exception {
    Main.main(new String[] {"demo"});
    String first = read("sfpackages/package0.xml");
    assertTrue(first.contains("<members>*</members>\n<name>ApexClass</name>"));
    // Equal first and last positions mean there is exactly one members element, the wildcard.
    assertEquals(first.indexOf("<members>"), first.lastIndexOf("<members>"));
    assertTrue(read("sfpackages/package1.xml").contains("<name>CustomObject</name>"));
    // Only two manifests are expected, ApexClass and CustomObject, so StaticResource gets none.
    assertFalse(new File("sfpackages/package2.xml").exists());
    String script = read("sfpackages/bulkretrieve.sh");
    // The trailing newline checks that each command ends its own line.
    assertTrue(script.contains("project retrieve start --manifest package0.xml --target-org demo\n"));
    assertTrue(script.contains("project retrieve start --manifest package1.xml --target-org demo\n"));
    assertFalse(new File("force-app").exists());
  }

  @Test
  public void performdownloadRetrievesEveryManifest() {
    Main.main(new String[] {"demo", "performdownload"});
    assertTrue(new File(RETRIEVED + "ApexClass/Hello.cls").exists());
    assertTrue(new File(RETRIEVED + "ApexClass/World.cls").exists());
    assertTrue(new File(RETRIEVED + "CustomObject/Invoice__c.object").exists());
    assertFalse(new File(RETRIEVED + "StaticResource").exists());
  }

  @Test
  public void performdownloadFinishesWhenTheCliPrintsMoreThanAPipeHolds() throws Exception {
    // A copy of the stand-in beside an org of 1000 classes: retrieving them prints a line for each.
    Path cli = Paths.get("large/sf").toAbsolutePath();
    // The orgs/large folder sits beside the copied CLI in large/, so the org called large holds
    // the 1000 classes.
    Path classes = Files.createDirectories(cli.resolveSibling("orgs/large/ApexClass"));
    Files.copy(Paths.get(System.getenv("PATHTOSF")), cli);
    for (int i = 0; i < 1000; i++) {
      Files.createFile(classes.resolve("C" + i + ".cls"));
    }
    // Runs a child JVM on the same classpath, so a hang can be bounded by waitFor, which an
    // in-process call to main could not be.
    ProcessBuilder java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), Main.class.getName(), "large", "performdownload");
    java.environment().put("PATHTOSF", cli.toString());
    // With inheritIO the child's output goes to this console, not to a pipe the test must drain.
    // Running in large puts RETRIEVED under large/.
    Process run = java.directory(new File("large")).inheritIO().start();
    try {
      assertTrue(run.waitFor(60, TimeUnit.SECONDS));
    } finally {
      // Kills the child whether or not it finished in time.
      run.destroyForcibly();
    }
    // C999 is the last of C0 to C999.
    assertTrue(new File("large/" + RETRIEVED + "ApexClass/C999.cls").exists());
  }

  @Test
  public void rangeAfterASplitRetrievesOnlyTheManifestsInIt() {
    Main.main(new String[] {"demo"});
    // CustomObject comes from package1 and ApexClass from package0, so the range must start at 1.
    Main.main(new String[] {"demo", "1", "2"});
    assertTrue(new File(RETRIEVED + "CustomObject/Invoice__c.object").exists());
    assertFalse(new File(RETRIEVED + "ApexClass").exists());
  }

  @Test
  public void writtenScriptRunFromInsideTheFolderRetrievesEveryManifest() throws Exception {
    Main.main(new String[] {"demo"});
    // The script names manifests by bare file name, so it runs from inside sfpackages, and its
    // output lands there.
    Process sh = new ProcessBuilder("sh", "bulkretrieve.sh").directory(new File("sfpackages")).inheritIO().start();
    assertEquals(0, sh.waitFor());
    assertTrue(new File("sfpackages/" + RETRIEVED + "ApexClass/Hello.cls").exists());
    assertTrue(new File("sfpackages/" + RETRIEVED + "CustomObject/Invoice__c.object").exists());
  }
}
