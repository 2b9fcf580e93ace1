// Stand-in for the program's native launcher, which is not in the tree: it is started with
// -Dtoolbox.jars.path pointing at the laid-out lib folder and hands the command line on.
package com.jetbrains.toolbox.entry;

public final class ToolboxLauncher {
  public static void main(String[] args) {
    // Like a native program's argv, the command line starts with the launcher's own path (the
    // AppImage's, where it runs from one); the program handles the links after it.
    String self = System.getenv("APPIMAGE");
    String[] argv = new String[args.length + 1];
    argv[0] = self != null ? self : "jetbrains-toolbox";
    System.arraycopy(args, 0, argv, 1, args.length);
    int result;
    try {
      result = ToolboxProcessEarlyEntry.startToolbox(argv);
    } catch (RuntimeException e) {
      e.printStackTrace();
      result = 2;
    }
    // 0: the program keeps running in its own threads; 1: it is done; 2: it failed.
    if (result == 1) System.exit(0);
    if (result == 2) System.exit(2);
  }
}
