/*
 * Reads install metadata from disk: a product-info JSON file and a build text file holding a
 * product code and build number. Both readers return null when the file is absent, and the JSON
 * reader also returns null when parsing fails or the product is excluded.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.ProductInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Lenient parsing with unknown keys ignored, so extra or loosely formatted fields in product info
 * do not make the read fail.
 */
private val json = Json { ignoreUnknownKeys = true; isLenient = true }

fun readProductInfo(fileSystem: FileSystem, path: Path): ProductInfo? {
  if (!fileSystem.exists(path)) return null
  val productInfo = try {
    fileSystem.source(path).buffer().use { source -> json.decodeFromBufferedSource<ProductInfo>(source) }
  } catch (e: Exception) {
    Logger.warn("Unable to parse $path: ${e.message}")
    return null
  }

  // One product name is dropped here on purpose even though it parsed, so callers never see it as
  // a detected tool.
  if (productInfo.name == "DevEco Studio") {
    Logger.debug("Skipping Huawei DevEco Studio, which uses the product code ${productInfo.productCode}")
    return null
  }

  return productInfo
}

fun readBuildTxt(fileSystem: FileSystem, path: Path): Pair<IntelliJProductCode, BuildNumber>? {
  if (!fileSystem.exists(path)) return null
  val content = fileSystem.source(path).buffer().use { source -> source.readUtf8() }
  // Splits only at the first dash, so "IU-233.11799" gives code "IU" and build "233.11799"; text
  // with no dash yields null.
  val chunks = content.split("-", limit = 2)
  if (chunks.size != 2) return null
  return IntelliJProductCode(chunks[0]) to BuildNumber(chunks[1])
}
