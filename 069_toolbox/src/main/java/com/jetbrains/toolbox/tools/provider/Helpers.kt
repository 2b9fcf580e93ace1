/*
 * Reads an installed IDE's metadata from disk. product-info.json is decoded into
 * IntelliJProductInfo, and build.txt is split into a product code and a build number. Both readers
 * return null when their file is absent, and only the JSON reader also turns a decoding error into
 * null with a logged warning.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Shared decoder that skips unknown keys, so extra fields in product-info.json do not make
 * decoding fail.
 */
private val json = Json {
  ignoreUnknownKeys = true
  isLenient = true
}

fun readProductInfo(fileSystem: FileSystem, path: Path): IntelliJProductInfo? {
  if (!fileSystem.exists(path)) return null

  return try {
    fileSystem.source(path).buffer().use { json.decodeFromBufferedSource<IntelliJProductInfo>(it) }
  } catch (e: Exception) {
    Logger.warn(e, "Unable to parse $path")
    null
  }
}

/**
 * Parse build version data from the build.txt file:
 *
 * ```
 * IU-182.2614.3
 * ```
 * */
fun readBuildTxt(fileSystem: FileSystem, path: Path): Pair<IntelliJProductCode, BuildNumber>? {
  if (!fileSystem.exists(path)) return null

  val s = fileSystem.source(path).buffer().use { it.readUtf8() }
  // limit = 2 splits only at the first hyphen. For example, "IU-182.2614.3" gives "IU" and
  // "182.2614.3", while text with no hyphen gives one chunk and the function returns null.
  val chunks = s.split("-", limit = 2)

  return if (chunks.size == 2) {
    chunks[0].let(::IntelliJProductCode) to chunks[1].let(::BuildNumber)
  } else null
}
