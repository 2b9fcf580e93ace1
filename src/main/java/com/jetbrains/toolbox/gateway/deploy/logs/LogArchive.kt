package com.jetbrains.toolbox.gateway.deploy.logs

import com.intellij.util.io.Compressor
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Combines the entries of the given directories [paths] directly into the zip file designated by [zipFile].
 * Nested zip files are unpacked into the archive under their name without extension.
 */
internal fun FileSystem.combinePathsIntoZip(paths: List<Path>, zipFile: Path) {
    // Only the direct children of each path are added, each at the archive root under its own
    // name. withLevel(6) sets the compression level.
    sink(zipFile).buffer().use { sink ->
        Compressor.Zip(sink.outputStream()).withLevel(6).use { archive ->
            paths.forEach { path ->
                list(path).forEach { file ->
                    val metadata = metadata(file)
                    if (metadata.isDirectory) {
                        archive.addDirectory(file.name, file.toNioPath())
                    } else if (file.extensionWithoutDot == "zip") {
                        // For example, the entries of "agent.zip" are copied under the "agent"
                        // prefix instead of the zip being stored as one file.
                        archive.addAllFromZip(file.toNioPath(), file.nameWithoutExtension)
                    } else {
                        archive.addFile(file.name, file.toNioPath())
                    }
                }
            }
        }
    }
}
