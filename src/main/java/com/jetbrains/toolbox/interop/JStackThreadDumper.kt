/*
 * Takes thread dumps of processes with a jstack executable. The work is delegated to ProcessUtil
 * together with an output directory and a function that names each dump. create picks a custom
 * jstack path or the default one, and it logs an error and returns null if no path is known or the
 * file is missing. The with-methods build new instances instead of changing the current one.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.ProcessUtil
import java.nio.file.Files
import okio.Path
import org.tinylog.kotlin.Logger

class JStackThreadDumper private constructor(
    private val pathToJStack: Path,
    private val outputDir: Path,
    private val nameGenerator: (ProcessHandle) -> String
) {

    /**
     * Returns a copy, so other holders of the original keep its directory.
     */
    fun withOutputDir(outputDir: Path): JStackThreadDumper {
        return JStackThreadDumper(pathToJStack, outputDir, nameGenerator)
    }

    fun withNameGenerator(nameGenerator: (ProcessHandle) -> String): JStackThreadDumper {
        return JStackThreadDumper(pathToJStack, outputDir, nameGenerator)
    }


    /**
     * The Result comes from ProcessUtil, using this instance's jstack path, directory and name
     * function.
     */
    suspend fun collectThreadDumps(vararg processHandles: ProcessHandle): Result<Unit> {
        return ProcessUtil.getThreadDumpOfProcesses(pathToJStack, outputDir, nameGenerator, *processHandles)
    }

    companion object {
        fun create(
            fileUtils: FileUtils,
            customJStackPath: Path? = null
        ): JStackThreadDumper? {
            val jstack = customJStackPath ?: defaultJStackPath()
            if (jstack == null) {
                Logger.error { "Failed to create JStack thread dumper. Path is not specified" }
                return null
            }
            if (!Files.exists(jstack.toNioPath())) {
                Logger.error { "Failed to create JStack thread dumper. File $jstack doesn't exist" }
                return null
            }
            // Every successful create call makes its own timestamped temp directory.
            return JStackThreadDumper(jstack, createTempDir(fileUtils), DEFAULT_NAME_GENERATOR)
        }
    }
}
