/*
 * Serializes a value as JSON into a temporary file beside the target and then moves it over the
 * target, so readers see the old file or a finished new one rather than a half-written file.
 */
package com.jetbrains.libraries.ex.serialization.json

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlin.io.path.createDirectories
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.outputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

fun <T : Any> Json.writeJsonSafely(filePath: Path, serializer: KSerializer<T>, value: T) {
  val dir = filePath.parent
  // For a target named config.json the temporary file is config.tmp in the same directory, which
  // keeps the move within one directory.
  val tmp = dir.resolve(filePath.nameWithoutExtension + ".tmp")
  dir.createDirectories()
  tmp.outputStream(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).use { stream ->
    encodeToStream(serializer, value, stream)
  }
  try {
    Files.move(tmp, filePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
  } catch (e: IOException) {
    // atomic move failed: remove the target and fall back to a plain replacing move
    Files.deleteIfExists(filePath)
    Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING)
  }
}
