package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

/**
 * Helper function to calculate directory size.
 * @param path Directory to calculate the size for.
 */
internal class FileSizeFunction(private val path: String) : Function<String, Long> {
  override fun apply(key: String): Long {
    return fileSize(key)
  }

  /**
   * Get the directory size; the [key] itself is ignored in favour of [path].
   */
  fun fileSize(key: String): Long {
    return directorySize(File(path))
  }
}
