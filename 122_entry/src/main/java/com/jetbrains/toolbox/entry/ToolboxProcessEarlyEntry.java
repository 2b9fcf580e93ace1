/*
 * Builds an application class loader and hands control to an entry class through reflection. The
 * lib directory comes from the toolbox.jars.path property, and the jars it holds are those listed
 * in its manifest-app.txt. startToolbox drives the flow: buildAppClasspath puts the optional
 * hot.classes location first and then the jars that readManifestJarUrls reads from that manifest.
 * The new loader delegates to this class's own loader, which is also passed to the chosen entry
 * method.
 */
package com.jetbrains.toolbox.entry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class ToolboxProcessEarlyEntry {
  /**
   * Set once, when the class is initialised, before startToolbox can run.
   */
  public static final long earliestTimestamp = System.nanoTime();
  public static boolean startupTimeReported = false;

  public static int startToolbox(String[] args) {
    try {
      Path libDirectory = Path.of(System.getProperty("toolbox.jars.path"));

      if (!Files.isDirectory(libDirectory)) {
        throw new RuntimeException("Expected 'lib' directory does not exist at: " + libDirectory);
      }

      ClassLoader bootstrapAndPluginApiClassLoader = ToolboxProcessEarlyEntry.class.getClassLoader();

      // Delegation goes to the parent first, so this loader only adds classes the parent cannot
      // find.
      URLClassLoader allOtherClassLoader = new URLClassLoader(buildAppClasspath(libDirectory).toArray(new URL[0]), bootstrapAndPluginApiClassLoader);

      String entryClassName;
      // The --frontend flag is checked before --mcp, both case-insensitively, so arguments holding
      // both flags start the frontend entry.
      if (Arrays.stream(args).anyMatch(s -> s.equalsIgnoreCase("--frontend"))) {
        entryClassName = "com.jetbrains.toolbox.entry.ToolboxFrontendEntry";
      }
      else if (Arrays.stream(args).anyMatch(s -> s.equalsIgnoreCase("--mcp"))) {
        entryClassName = "com.jetbrains.toolbox.feature.mcp.proxy.ToolboxMcpEntry";
      }
      else {
        entryClassName = "com.jetbrains.toolbox.entry.ToolboxEntry";
      }

      Class<?> entry = allOtherClassLoader.loadClass(entryClassName);
      Method startToolbox = entry.getMethod("startToolboxMain", String[].class, ClassLoader.class);
      // The method is static, so the receiver is ignored; a non-Boolean result fails the cast.
      Boolean shouldExitAfterStart = (Boolean)startToolbox.invoke(entry, args, bootstrapAndPluginApiClassLoader);
      // A null result returns 2, false returns 0 and true returns 1.
      if (shouldExitAfterStart == null) return 2;
      if (!shouldExitAfterStart) return 0; else return 1;
    }
    catch (IOException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
           InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  static List<URL> buildAppClasspath(Path libDirectory) throws IOException {
    ArrayList<URL> urls = new ArrayList<>();

    String hotClassesProperty = System.getProperty("hot.classes");
    if (hotClassesProperty != null) {
      // It is listed before the jars, so its classes shadow any jar copies of the same class.
      urls.add(new File(hotClassesProperty).toURI().toURL());
    }

    urls.addAll(readManifestJarUrls(libDirectory.resolve("manifest-app.txt"), libDirectory));

    return urls;
  }

  /**
   * Turns the checked exception into an unchecked one so this can be called inside the stream
   * lambda below.
   */
  static URL mapToUrl(URI uri) {
    try {
      return uri.toURL();
    }
    catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  static List<URL> readManifestJarUrls(Path manifestPath, Path libDirectory) throws IOException {
    if (!Files.isRegularFile(manifestPath)) {
      throw new RuntimeException("Expected manifest file does not exist at: " + manifestPath);
    }

    // The set is keyed on resolved paths, so a jar listed twice is kept once.
    LinkedHashSet<Path> urls = new LinkedHashSet<>();
    for (String rawEntry : Files.readAllLines(manifestPath)) {
      String jarFileName = rawEntry.trim();
      if (jarFileName.isEmpty()) continue;

      Path jarPath = libDirectory.resolve(jarFileName);
      if (!Files.isRegularFile(jarPath)) {
        throw new RuntimeException("Manifest entry '" + jarFileName + "' does not exist at: " + jarPath);
      }

      urls.add(jarPath);
    }

    // Sorting by Path order drops the manifest order: the lines b.jar, a.jar, b.jar yield a.jar,
    // then b.jar.
    return urls.stream().sorted().map(s -> mapToUrl(s.toUri())).toList();
  }
}
