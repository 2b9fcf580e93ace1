/*
 * Wraps fixed channel settings in a java.util.function.Function that builds a Channel for a given
 * File.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileChannelFactory<T, R>(isCustomConfiguration: Boolean, fileValue: File, keyValue: String, appValue: String) :
  Function<File, Channel> {
  val isCustomConfiguration: Boolean = isCustomConfiguration
  override fun apply(file: File): Channel {
    // Builds from the stored file rather than the argument, so every call yields equal settings
    // with the last flag false.
    return Channel(isCustomConfiguration, this.file, key, app, false)
  }

  val file: File = fileValue
  val key: String = keyValue
  val app: String = appValue
}
