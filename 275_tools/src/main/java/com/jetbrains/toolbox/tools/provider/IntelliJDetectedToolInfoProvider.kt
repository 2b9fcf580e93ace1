/*
 * Detects an IntelliJ-based installation in a scanned directory from its product-info.json, with
 * build.txt refining the result. It returns null when product-info.json is missing or unreadable.
 * When build.txt parses, its product code and build number replace the JSON values. The icon comes
 * from the merged info.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.app.os.Os
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class IntelliJDetectedToolInfoProvider(private val os: Os, private val fileSystem: FileSystem) : DetectedToolInfoProvider {
    override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
        // On Mac the files are looked up under Contents/Resources of the bundle; on other systems
        // they sit directly in pathToScan.
        val (productInfoPath, buildInfoPath) = if (os == Os.Mac) {
            "Contents".toPath().resolve("Resources").resolve("product-info.json") to
                    "Contents".toPath().resolve("Resources").resolve("build.txt")
        } else "product-info.json".toPath() to "build.txt".toPath()

        // A build.txt on its own, without product-info.json, never yields a detected tool.
        val info = readProductInfo(fileSystem, pathToScan.resolve(productInfoPath)) ?: return null
        val buildTxtData = readBuildTxt(fileSystem, pathToScan.resolve(buildInfoPath))

        // When build.txt is present, its product code and build number override the ones from product-info.json
        val productInfoUpdated = if (buildTxtData != null) info.copy(
            buildNumber = buildTxtData.second,
            productCode = buildTxtData.first.value
        )
        else info
        return DetectedProductInfoAndIcon(productInfoUpdated, productInfoUpdated.icon)
    }
}
