/*
 * Builds one zip archive of diagnostic logs for the user. The local and provider diagnostics steps
 * are filtered by applicability and run in order, each producing an optional archive path. The
 * results are combined into a single zip, and the intermediate files are deleted asynchronously.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.ToolboxLogArchiveCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * Implementation of [ToolboxLogArchiveCollector] that uses a list of [LogCollectionStep]s to generate a log archive
 */
class ToolboxLogArchiveCollectorImpl(
  private val fileSystem: FileSystem,
  private val localLogCollector: LocalLogCollector,
  private val environmentManager: DevEnvironmentManager,
  private val fileUtils: FileUtils
) : ToolboxLogArchiveCollector {
  override suspend fun collectAllLogs(): Path {
    // Only steps whose isApplicable returns true are run.
    val logCollectionSteps = listOf(
      LocalLogCollectionStep(localLogCollector),
      ProviderDiagnosticsLogCollectionStep(environmentManager, fileUtils, fileSystem)
    ).filter { it.isApplicable() }
    // mapNotNull drops steps that return null, so the zip contains only archives that were
    // produced.
    val resultArchives = logCollectionSteps.mapNotNull {
      // Each step gets its own progress flow, which is not observed here.
      it.collect(MutableStateFlow(0f))
    }

    val tempDirectory = fileUtils.createTempDirectory("tbx-logs").toOkioPath()
    // The zip is a sibling of the temp directory, not inside it; for example, /tmp/tbx-logs123
    // yields /tmp/tbx-logs123.zip, so deleting the directory keeps the zip.
    val zippedArchive = tempDirectory.parent!!.resolve(tempDirectory.name + ".zip")
    fileSystem.combinePathsIntoZip(resultArchives, zippedArchive)
    // Per-step archives are deleted only after combinePathsIntoZip returns.
    resultArchives.forEach {
      fileUtils.asyncDelete(it.toNioPath())
    }
    // The temp directory is used here only to derive the zip name.
    fileUtils.asyncDelete(tempDirectory.toNioPath())
    return zippedArchive
  }
}
