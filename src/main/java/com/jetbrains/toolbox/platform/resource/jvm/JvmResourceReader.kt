package com.jetbrains.toolbox.platform.resource.jvm

import com.jetbrains.toolbox.platform.resource.ResourceReader

/**
 * Reads resources through the class loader of the receiver's class (so a plugin reads its own),
 * with [pathPrefix] put before every path.
 */
fun Any.jvmResourceReader(pathPrefix: String = ""): ResourceReader {
  val classLoader = this::class.java.classLoader
  return object : ResourceReader {
    override fun get(path: String): ByteArray? =
      classLoader.getResourceAsStream(pathPrefix + path)?.use { it.readAllBytes() }
  }
}
