/*
 * Detects an installed IntelliJ-based tool in a directory by reading its product-info.json and
 * build.txt, found under Contents/Resources on macOS and at the directory root otherwise.
 * product-info.json is required; when build.txt parses, its product code and build number replace
 * those from the JSON.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class IntelliJDetectedToolInfoProvider(
    private val os: Os,
    private val fileSystem: FileSystem
) : DetectedToolInfoProvider {

    override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
        // On macOS the files live inside the app bundle
        val (productInfoPath, buildInfoPath) = when (os) {
            Os.Mac -> {
                "Contents".toPath().resolve("Resources").resolve("product-info.json") to
                        "Contents".toPath().resolve("Resources").resolve("build.txt")
            }
            else -> {
                "product-info.json".toPath() to "build.txt".toPath()
            }
        }

        val productInfo = readProductInfo(fileSystem, pathToScan.resolve(productInfoPath)) ?: return null
        val buildInfoData = readBuildTxt(fileSystem, pathToScan.resolve(buildInfoPath))
        val updatedInfo = if (buildInfoData == null) {
            productInfo
        } else {
            productInfo.copy(
                buildNumber = buildInfoData.second,
                productCode = buildInfoData.first
            )
        }

        // The icon is taken from the product info, and the third argument is always null here.
        return DetectedProductInfoAndIcon(updatedInfo, updatedInfo.icon, null)
    }
}
