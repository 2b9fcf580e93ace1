/*
 * Boots the application from the lib directory named by the toolbox.jars.path system property,
 * builds two chained class loaders and hands off to an entry class loaded by reflection. Jars in
 * lib/pluginApi form the parent loader, while an optional hot.classes path plus the jars in
 * lib/all form the child, which resolves shared API types through its parent. Command-line flags
 * choose the entry class, whose startToolboxMain method receives the arguments and the API loader,
 * and its Boolean answer becomes the returned status code.
 */
package com.jetbrains.toolbox.entry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

public class ToolboxProcessEarlyEntry {

  /**
   * Set once during class initialization, before startToolbox can run, so it gives the earliest
   * nanoTime baseline this class can record.
   */
  public static final long earliestTimestamp = System.nanoTime();
  public static boolean startupTimeReported;

  public static int startToolbox(String[] args) {
    try {
      // If the property is unset, System.getProperty returns null and Paths.get throws a
      // NullPointerException here instead of the directory message below.
      var libDirectory = Paths.get(System.getProperty("toolbox.jars.path"));
      if (!Files.isDirectory(libDirectory)) {
        throw new RuntimeException("Expected 'lib' directory does not exist at: " + libDirectory);
      }

      var pluginApiJarsDirectory = libDirectory.resolve("pluginApi");
      if (!Files.isDirectory(pluginApiJarsDirectory)) {
        throw new RuntimeException("Expected 'pluginApi' directory does not exist at: " + pluginApiJarsDirectory);
      }

      var allJarsDirectory = libDirectory.resolve("all");
      if (!Files.isDirectory(allJarsDirectory)) {
        throw new RuntimeException("Expected 'all' directory does not exist at: " + allJarsDirectory);
      }

      // Plugin API jars get their own loader, which is the parent of the loader for everything else
      var pluginApiClassLoader = new URLClassLoader(getJarURLs(pluginApiJarsDirectory, path -> true),
          ToolboxProcessEarlyEntry.class.getClassLoader());
      var otherUrls = new ArrayList<URL>();

      var hotClassesProperty = System.getProperty("hot.classes");
      // The hot.classes entry is added before the jars, so URLClassLoader searches it first and
      // its classes win over copies in lib/all.
      if(hotClassesProperty != null) {
        otherUrls.add(new File(hotClassesProperty).toURI().toURL());
      }

      otherUrls.addAll(Arrays.asList(getJarURLs(allJarsDirectory, Files::isRegularFile)));
      var allOtherClassLoader = new URLClassLoader(otherUrls.toArray(URL[]::new), pluginApiClassLoader);

      String entryClassName;
      // Both flags match case-insensitively, and --frontend is checked first, so it wins when both
      // are given.
      if (Arrays.stream(args).anyMatch(s -> s.equalsIgnoreCase("--frontend"))) {
        entryClassName = "com.jetbrains.toolbox.entry.ToolboxFrontendEntry";
      } else if (Arrays.stream(args).anyMatch(s -> s.equalsIgnoreCase("--mcp"))) {
        entryClassName = "com.jetbrains.toolbox.feature.mcp.proxy.ToolboxMcpEntry";
      } else {
        entryClassName = "com.jetbrains.toolbox.entry.ToolboxEntry";
      }

      var entry = allOtherClassLoader.loadClass(entryClassName);
      var startToolbox = entry.getMethod("startToolboxMain", String[].class, ClassLoader.class);
      // A return value that is not a Boolean fails this cast with ClassCastException.
      var shouldExitAfterStart = (Boolean) startToolbox.invoke(entry, args, pluginApiClassLoader);
      // 2: no answer from the entry point, 0: keep running, 1: exit after start
      if (shouldExitAfterStart == null) {
        return 2;
      } else if (!shouldExitAfterStart) {
        return 0;
      } else {
        return 1;
      }
    } catch (IOException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
             InvocationTargetException e) {
      // Failures thrown inside startToolboxMain arrive wrapped as InvocationTargetException and
      // are rethrown unchecked, so the caller gets no status code.
      throw new RuntimeException(e);
    }
  }

  static URL mapToUrl(URI uri) {
    try {
      return uri.toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Lists only the directory's direct entries; the predicate filters paths, and the .jar test runs
   * on the URL text, so the order of the result follows Files.list, which is unspecified.
   */
  static URL[] getJarURLs(Path directory, Predicate<Path> predicate) throws IOException{
    // Try-with-resources closes the open directory stream that Files.list returns.
    try (var files = Files.list(directory)) {
      return files
          .filter(predicate)
          .map(Path::toUri)
          .map(ToolboxProcessEarlyEntry::mapToUrl)
          .filter(filename -> filename.toString().endsWith(".jar"))
          .distinct()
          .toArray(URL[]::new);
    }
  }
}
