// Stand-in for the program's native launcher, which is not in the tree: it is started with
// -Dtoolbox.jars.path pointing at the laid-out lib folder and hands the command line on.
package com.jetbrains.toolbox.entry;

public final class ToolboxLauncher {
  public static void main(String[] args) {
    int result;
    try {
      result = ToolboxProcessEarlyEntry.startToolbox(args);
    } catch (RuntimeException e) {
      e.printStackTrace();
      result = 2;
    }
    // 0: the program keeps running in its own threads; 1: it is done; 2: it failed.
    if (result == 1) System.exit(0);
    if (result == 2) System.exit(2);
  }
}
