/*
 * Handles the Unpacking channel state by extracting the downloaded package into a new temporary
 * directory named from the build id. It returns Unpacked with that directory, or on any exception
 * deletes the directory and returns Failed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.common.io.createTempDirectory
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger

class UnpackStateWorker(
    private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.Unpacking> {

    /**
     * Names the ChannelState subclass whose instances this worker's handle accepts.
     */
    override val state = ChannelState.Unpacking::class

    override suspend fun handle(state: ChannelState.Unpacking): ChannelEvent = with(state) {
        val build = build.build

        // The directory is created before the try so the catch block can remove a partial
        // extraction.
        val tmpDir = fileSystem.createTempDirectory(build.id)

        try {
            // Every extraction setting comes from the build. The folder prefix joins the tool id
            // and build id with a dash, for example tool id a and build id 1 give a-1.
            ApplicationPackageExtractor(
                type = build.type,
                command = build.command?.toString(),
                stripDirectories = build.stripDirectories,
                foldersPrefix = tool.toolId.toString() + "-" + build.id.toString(),
                file = file.toFile(),
                destFolder = tmpDir.toFile()
            ).extract()

            ChannelEvent.Unpacked(tmpDir)
        } catch (e: Exception) {
            Logger.error("Failed to extract package. ${e.message}")
            // runCatching stops a cleanup error from replacing the Failed event.
            runCatching { fileSystem.deleteRecursively(tmpDir) }
            ChannelEvent.Failed(trl("Failed to extract package."))
        }
    }
}
