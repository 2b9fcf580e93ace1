/*
 * Finds installed tools by walking directories to a bounded depth and emitting each one it
 * recognises as a single-item update. scan runs scanPath over each requested root in order, and
 * scanPath recurses into subdirectories. Recursion stops at any directory that holds a tool or
 * that the injected predicate marks as an installation. scanTool builds the instance from product
 * info, letting build info override its code and build number.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.filesystem.WorkingCopyManager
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
    private val ignoreMarkerPath: Path,
    private val workingCopyManager: WorkingCopyManager,
    private val isInstallationDirectory: (Path) -> Boolean = { false },
) : LocalToolScanner {
    override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = flow {
        for (pathToScan in pathsToScan) {
            emitAll(scanPath(pathToScan.path, pathToScan.levels))
        }
    }

    internal fun scanPath(path: Path, levels: Int): Flow<DetectedToolUpdate.Changed> = flow {
        // A missing path or negative depth gives an empty flow; with levels 0 only the path itself
        // is checked.
        if (!fileSystem.exists(path) || levels < 0) return@flow

        val tool = scanTool(path)
        val installationDirectory = tool != null || isInstallationDirectory(path)

        if (tool != null) {
            emit(DetectedToolUpdate.Changed(listOf(tool)))
        }

        // Installation directories are leaves, so nothing nested inside a detected tool is
        // reported.
        if (installationDirectory) return@flow
        if (levels < 1) return@flow

        fileSystem.list(path).forEach { child ->
            val childMetadata = fileSystem.metadataOrNull(child)
            if (childMetadata != null && childMetadata.isDirectory) {
                // Only directories with readable metadata are followed; levels 2 reaches
                // grandchildren.
                emitAll(scanPath(child, levels - 1))
            }
        }
    }

    override suspend fun scanTool(path: Path): DetectedToolInstance? {
        // Working copies and directories containing the ignore marker are never reported as tools.
        if (workingCopyManager.isWorkingCopy(path) || fileSystem.exists(path.resolve(ignoreMarkerPath))) {
            return null
        }

        var productInfo = readProductInfo(
            fileSystem,
            path.resolve(productInfoPath)
        ) ?: return null

        // Build info is optional; when present it replaces the product code and build number taken
        // from product info.
        val buildInfo = readBuildTxt(fileSystem, path.resolve(buildTxtPath))
        if (buildInfo != null) {
            val (productCode, buildNumber) = buildInfo

            productInfo = productInfo.copy(
                buildNumber = buildNumber,
                productCode = productCode
            )
        }

        return DetectedToolInstance(path, productInfo, productInfo.icon)
    }
}
