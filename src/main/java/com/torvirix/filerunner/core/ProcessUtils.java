/*
 * Opens the platform's file manager with a given file in view. It chooses a command from the
 * lower-cased "os.name" property. On Windows it runs explorer with /select, and on a Mac it runs
 * "open -R"; both return right after starting the command. On Linux it tries a fixed chain of
 * programs and stops at the first one that runCommand reports as started. On any other system, or
 * when every Linux command fails, it asks java.awt.Desktop to browse the parent directory. Every
 * exception is logged and swallowed, so callers never see a failure.
 */
package com.torvirix.filerunner.core;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProcessUtils {

  public static void browseToFile(File f) {
    try {
      if (isOnWindows()) {
        Runtime.getRuntime().exec("explorer.exe /select,\"" + getFixedFilePath(f) + "\"");
        return;
      } else if (isOnMac()) {
        runCommand("open", "-R", getFixedFilePath(f));
        return;
      } else if (isOnLinux()) {
        // dolphin and nautilus are given the file itself, while kde-open, gnome-open and xdg-open
        // are given its parent directory.
        if (runCommand("dolphin", getFixedFilePath(f), "--select")) {
          return;
        }
        if (runCommand("nautilus", getFixedFilePath(f))) {
          return;
        }
        if (runCommand("kde-open", getFixedFilePath(f.getParentFile()))) {
          return;
        }
        if (runCommand("gnome-open", getFixedFilePath(f.getParentFile()))) {
          return;
        }
        if (runCommand("xdg-open", getFixedFilePath(f.getParentFile()))) {
          return;
        }
      }
      // The BROWSE action is checked first because Desktop.browse throws when the action is
      // unsupported.
      if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(f.getParentFile().toURI());
      }
    } catch (Exception e) {
      log.error("Error while browsing file " + f, e);
    }
  }

  private static String getFixedFilePath(File f) {
      return f.getAbsolutePath();
  }

  // Succeeds only when the started process is still running; an already exited process counts as a failure
  private static boolean runCommand(String... command) {

    try {
      Process p = Runtime.getRuntime().exec(command);
      if (p == null)
        return false;
      try {
        // exitValue throws IllegalThreadStateException while the process is still running, so the
        // catch below is the success path; a zero or non-zero exit code both return false.
        int retval = p.exitValue();
        if (retval == 0) {
          return false;
        } else {
          return false;
        }
      } catch (IllegalThreadStateException itse) {
        return true;
      }
    } catch (IOException e) {
      return false;
    }

  }

  public static boolean isOnWindows() {

    return (System.getProperty("os.name").toLowerCase().startsWith("windows"));
  }

  public static boolean isOnMac() {

    return (System.getProperty("os.name").toLowerCase().startsWith("mac"));
  }

  public static boolean isOnLinux() {

    // Windows and Mac are matched by prefix, Linux anywhere in the name.
    return (System.getProperty("os.name").toLowerCase().contains("linux"));

  }

}
