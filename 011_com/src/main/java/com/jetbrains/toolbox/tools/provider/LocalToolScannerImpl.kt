/*
 * Finds installed tools by walking directories to a bounded depth and emitting each one found as a
 * Changed update, while scanTool builds a single tool instance from its product info file. scan
 * runs the given paths one after another, and scanPath recurses into subdirectories with one less
 * level at each step.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

import okio.FileSystem
import okio.Path

class LocalToolScannerImpl(
    private val fileSystem: FileSystem,
    private val productInfoPath: Path,
    private val buildTxtPath: Path,
    private val isInstallationDirectory: (Path) -> Boolean = { false }
) : LocalToolScanner {
    override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = flow {
        for (pathToScan in pathsToScan) {
            emitAll(scanPath(pathToScan.path, pathToScan.levels))
        }
    }

    private fun scanPath(path: Path, levels: Int): Flow<DetectedToolUpdate.Changed> = flow {
        // A levels value of 0 still checks the path itself but never lists it; for example, levels
        // 2 checks the path, its children and its grandchildren.
        if (!fileSystem.exists(path) || levels < 0) {
            return@flow
        }

        val tool = scanTool(path)
        if (tool != null) {
            emit(DetectedToolUpdate.Changed(listOf(tool)))
            // A directory that is a tool is not searched further, so tools nested inside it are
            // never reported.
            return@flow
        }

        if (isInstallationDirectory(path)) {
            return@flow
        }

        if (levels < 1) {
            return@flow
        }

        val subDirectories = fileSystem.list(path).filter { subPath ->
            fileSystem.metadataOrNull(subPath)?.isDirectory == true
        }

        for (subDirectory in subDirectories) {
            emitAll(scanPath(subDirectory, levels - 1))
        }
    }

    override fun scanTool(path: Path): DetectedToolInstance? {
        var productInfo = readProductInfo(fileSystem, path / productInfoPath) ?: return null

        val buildTxtData = readBuildTxt(fileSystem, path / buildTxtPath)
        // When build.txt yields data, its first value replaces the product code and its second
        // replaces the build number.
        if (buildTxtData != null) {
            productInfo = productInfo.copy(
                buildNumber = buildTxtData.second,
                productCode = buildTxtData.first
            )
        }

        // The icon is resolved against the folder containing the product info file, not against
        // the tool root.
        val iconPath = productInfo.svgIconPath?.let { (path / productInfoPath).parent?.div(it) }

        return DetectedToolInstance(path, productInfo, iconPath)
    }
}
