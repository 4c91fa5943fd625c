/*
 * Uses the sf command-line tool to split an org's metadata retrieval into one manifest per
 * metadata type. main runs "project generate manifest" for the alias and parses the resulting
 * package.xml. For each types entry other than staticresource, it writes packageN.xml with a
 * wildcard member and adds one retrieve command per file to bulkretrieve.sh. processFiles runs
 * those retrievals over an index range, either right after generation when "performdownload" is
 * given, or alone when a positive start index is passed. The static path field must be set by main
 * before processFiles runs.
 */
package com.calnorix.sf.deploy;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Main {
  /**
   * Executable for the CLI, taken from PATHTOSF or else sf.cmd; processFiles reads it for every
   * retrieval.
   */
  public static String path = null;

  public static void main(String[] args) {


    boolean skipdownload = true;
    System.out.println("SF parser");
    String folder = "sfpackages/";
    String packageXMLFN = "package.xml";
    if (args.length <1){
      System.out.println("Usage: java -jar deploy.jar <sfalias> <optionalstartindex> <optionalendindex>");
      return;
    }
    String alias = args[0];

    int fromIndex = 0;
    int toIndex = 0;

    // Retrieval after generation only happens when the second argument is performdownload;
    // otherwise only the manifests and script are written.
    if (args.length > 1 && args[1].equalsIgnoreCase("performdownload")) skipdownload = false;

    // With three or more arguments, the second and third become the range, with the end exclusive;
    // for example "myorg 3 7" retrieves package3.xml through package6.xml.
    if (args.length > 2){
      fromIndex = Integer.parseInt(args[1]);
      toIndex = Integer.parseInt(args[2]);
    }

    System.out.println("PATH: "+ System.getenv("PATH"));
    path = System.getenv("PATHTOSF");
    if (path == null) path = "sf.cmd";
    System.out.println("PATHTOSF: " + path);


    try {


      // A positive start index skips generation and retrieves files written by an earlier run,
      // while a start of 0 always regenerates everything.
      if (fromIndex > 0){

        processFiles(fromIndex, toIndex, folder, alias);
        return;
      }
      System.out.println(path + " project generate manifest --output-dir " + folder + " --from-org " + alias);

      String[] commandline = {path, "project", "generate", "manifest", "--output-dir", folder, "--from-org", alias};
      // Its output is dropped and its error output goes to a file, so that no full pipe stalls it.
      File errors = File.createTempFile("sf-", ".err");
      Process proc = new ProcessBuilder(commandline).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(errors).start();


      BufferedInputStream is = new BufferedInputStream(new FileInputStream(errors));
      // The process gets up to 1,000,000 ms, about 16.7 minutes. Then one read prints at most
      // 1001024 bytes of its error output.
      proc.waitFor(1000000, TimeUnit.MILLISECONDS);


      byte[] buffer = new byte[1001024];
      int length = is.read(buffer);
      // read returns -1 on an empty error file, so nothing is printed when the command wrote no
      // errors.
      if (length > 0) {

        System.out.println(new String(Arrays.copyOf(buffer, length)));
      }

      // 1. Destroy the process to close all underneath streams
      proc.destroy();

      // 2. Close all references of the process.
      is.close();
      errors.delete();

      // 3. Help GC to come and grab the memory
      buffer = null;
      System.gc();

      // The manifest command wrote package.xml into folder, so the file is parsed from that
      // relative path.
      File file = new File(folder + packageXMLFN);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // refuse DOCTYPE declarations so no external entities get resolved
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(file);

      List<String> listOfPackagetypes = new ArrayList<>();

      Element e = doc.getDocumentElement();
      // Only direct children of the root are visited, so each types element yields at most one new
      // manifest.
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {

        if (n.getNodeName().equalsIgnoreCase("types")) {
          // membersProcessed collapses every listed member into a single wildcard entry; a type
          // with three members still produces one <members>*</members> line, so the whole type is
          // retrieved.
          boolean membersProcessed = false;
          boolean skip = false;
          String packageContent = "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n" +
            "<types>\n";
          for (int i = 0; i < n.getChildNodes().getLength(); i++) {
            Node subNode = n.getChildNodes().item(i);
            if (subNode.getNodeName().equalsIgnoreCase("members")) {
              if (!membersProcessed) {
                packageContent += "<members>*</members>\n";
              }
              membersProcessed = true;
            }
            else if (subNode.getNodeName().equalsIgnoreCase("name")) {
              if (subNode.getTextContent().equalsIgnoreCase("staticresource")) skip = true; // static resources are left out
              packageContent += "<name>" + subNode.getTextContent() + "</name>\n";
            }
          }
          packageContent += "</types>\n" +
            "</Package>\n";
          // skip drops the whole types block, wildcard and name included, so no manifest file or
          // script line exists for it.
          if (!skip) {
            System.out.println(packageContent );
            listOfPackagetypes.add(packageContent);
          }
        }
      }

      // i numbers the written manifests; after the loop it equals the file count and becomes the
      // exclusive end passed to processFiles.
      int i = 0;
      String cmdLine = "#!/usr/bin/sh\n";
      cmdLine += "#Title:  Shell Script for bulkRetrieveCommand\n";
      cmdLine += "#author:  Alex Sample\n";
      cmdLine += "#date: " + new Date().toString() + "\n";
      cmdLine += "#version: 1.0\n";
      for (String packageTypes : listOfPackagetypes) {
        String fileName = "package" + i + ".xml";
        BufferedWriter writer = new BufferedWriter(new FileWriter(folder + fileName));
        writer.write(packageTypes);
        writer.close();
        // The script line uses the bare file name, so bulkretrieve.sh must be run from inside
        // folder; processFiles instead prefixes folder.
        String sfretrieve = path + " project retrieve start --manifest " + fileName + " --target-org " + alias + "\n";


        cmdLine += sfretrieve;
        i++;
      }
      cmdLine += "echo \"----------------Bulk Retrieve successfully completed for Org\" \n";
      //now write
      PrintWriter pw = new PrintWriter(new FileWriter(folder+"bulkretrieve.sh"));
      pw.write(cmdLine);

      pw.close();

      if (!skipdownload) processFiles(0, i, folder, alias);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void processFiles(int fromIndex, int toIndex, String folder, String alias) throws Exception{
    // The range is half-open, so a start equal to or above the end runs nothing.
    for (int j = fromIndex; j < toIndex; j++) {
      String fileName = "package" + j + ".xml";
      String sfretrieve = path + " project retrieve start --manifest " + folder + fileName + " --target-org " + alias + "\n";
      System.out.println("Running: "+sfretrieve);
      // execute the process
      String[] commandline = new String[]{path, "project", "retrieve", "start", "--manifest", folder + fileName, "--target-org", alias};

      // Each retrieval gets its own temporary error file, which is deleted after its contents are
      // printed.
      File errors = File.createTempFile("sf-", ".err");
      Process proc = new ProcessBuilder(commandline).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(errors).start();


      BufferedInputStream is = new BufferedInputStream(new FileInputStream(errors));
      // If the timeout passes, waitFor returns while the process is still running; destroy below
      // then ends it before the next file starts.
      proc.waitFor(1000000, TimeUnit.MILLISECONDS);


      byte[] buffer = new byte[1001024];
      int length = is.read(buffer);
      if (length > 0) {

        System.out.println(new String(Arrays.copyOf(buffer, length)));
      }

      // 1. Destroy the process to close all underneath streams
      proc.destroy();

      // 2. Close all references of the process.
      is.close();
      errors.delete();

      // 3. Help GC to come and grab the memory
      buffer = null;
      System.gc();
    }

  }



}
