/*
 * Detects an IntelliJ-based installation in a directory by reading its product-info.json and
 * build.txt, which on macOS sit under Contents/Resources. If product-info.json is missing or
 * cannot be decoded, nothing is detected.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.image.ImageManager
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class IntelliJDetectedToolInfoProvider(
  private val os: OS.Type,
  private val fileSystem: FileSystem,
  private val imageManager: ImageManager,
) : DetectedToolInfoProvider {

  override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
    val (productInfoPath, buildInfoPath) = if (os == OS.Type.Mac) {
      "Contents".toPath().resolve("Resources").resolve("product-info.json") to
        "Contents".toPath().resolve("Resources").resolve("build.txt")
    } else {
      "product-info.json".toPath() to "build.txt".toPath()
    }

    // Both metadata paths are relative and are resolved against the scanned directory.
    val productInfo = readProductInfo(fileSystem, pathToScan.resolve(productInfoPath)) ?: return null

    // When build.txt parses, its product code and build number override the values from the JSON;
    // otherwise the JSON values are kept.
    val productInfoUpdated = readBuildTxt(fileSystem, pathToScan.resolve(buildInfoPath))?.let {
      productInfo.copy(productCode = it.first, buildNumber = it.second)
    } ?: productInfo

    return DetectedProductInfoAndIcon(productInfoUpdated, productInfoUpdated.icon)
  }
}
