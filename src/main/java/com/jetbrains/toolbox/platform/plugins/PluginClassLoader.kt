/*
 * Builds a child-first URL class loader over plugin root paths. Classes and resources come from
 * the roots before the parent, and resource lists merge both. Native libraries bundled under
 * native/ are copied into a directory before loading.
 */
package com.jetbrains.toolbox.platform.plugins

import java.net.URI
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.Enumeration

/**
 * [ClassLoader] that loads plugin classes and extracts native libraries on demand.
 * Same as the default `findLibrary`, but it copies the file onto disk first.
 */
private class PluginClassLoader(urls: Array<URL>, parent: ClassLoader, private val nativeLibraryDir: Path) : URLClassLoader(urls, parent) {

  override fun loadClass(name: String, resolve: Boolean): Class<*> {
    // Child-first: the plugin roots are searched before delegating to the parent
    synchronized(getClassLoadingLock(name)) {
      // Returns a class this loader already defined, so it is never defined twice.
      var c = findLoadedClass(name)
      if (c == null) {
        try {
          // A miss in the plugin roots is swallowed so lookup can fall back to the parent.
          c = findClass(name)
        }
        catch (e: ClassNotFoundException) {
        }
      }
      if (c == null) {
        // Throws ClassNotFoundException when neither side has the class.
        c = super.loadClass(name, resolve)
      }
      if (resolve) {
        resolveClass(c)
      }
      return c
    }
  }

  override fun getResource(name: String): URL? =
    findResource(name) ?: parent?.getResource(name)

  override fun getResources(name: String): Enumeration<URL> {
    // The set drops URLs reported by both the roots and the parent.
    val result = mutableSetOf<URL>()
    findResources(name).iterator().forEach { result.add(it) }
    parent?.getResources(name).also {
      it?.iterator()?.forEach { url -> result.add(url) }
    }
    return Collections.enumeration(result)
  }

  override fun findLibrary(libname: String): String? {
    val mappedLibName = System.mapLibraryName(libname)
    // For example, "foo" maps to libfoo.so on Linux; an unbundled library uses the default lookup.
    val stream = findResource("native/${mappedLibName}") ?: return super.findLibrary(libname)
    Files.createDirectories(nativeLibraryDir)
    val nativeLibrary = nativeLibraryDir.resolve(mappedLibName)
    // Replaces any earlier copy with the bundled file.
    stream.openStream().use { Files.copy(it, nativeLibrary, StandardCopyOption.REPLACE_EXISTING) }
    return nativeLibrary.toAbsolutePath().toString()
  }
}

/**
 * Roots are searched in list order.
 */
fun pluginClassLoader(roots: List<Path>, parent: ClassLoader, nativeLibraryDir: Path): URLClassLoader =
  roots
    .map(Path::toUri)
    .map(URI::toURL)
    .let { PluginClassLoader(it.toTypedArray(), parent, nativeLibraryDir) }
