/*
 * Helpers shared by the extractors: flattening an extracted tree and finding the 7-Zip executable.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * Each pass moves the children of every top-level directory up into destinationDirectory and then
 * deletes the emptied directory; with a count of 2, a/b/file ends up as file. A failed listing
 * ends the whole function early, while a failed delete is only logged.
 */
internal fun FileSystem.stripDirectories(destinationDirectory: Path, stripDirectories: Int) {
    repeat(stripDirectories) {
        val list = listOrNull(destinationDirectory) ?: return
        list.forEach {
            val isDirectory = metadataOrNull(it)?.isDirectory == true
            if (isDirectory) {
                val nestedList = listOrNull(it) ?: return
                nestedList.forEach { nestedItem -> safeAtomicMove(nestedItem, destinationDirectory.resolve(nestedItem.name)) }
                try {
                    deleteRecursively(it)
                } catch (e: IOException) {
                    Logger.error("Failed to remove $it: ${e.message}")
                }
            } else safeAtomicMove(it, destinationDirectory.resolve(it.name))
        }
    }
}

/**
 * Looks for 7z.exe in the application directory, then in the JVM's working directory, and throws
 * if neither has it.
 */
internal fun FileSystem.locate7zExecutable(wellKnownPaths: WellKnownPaths): okio.Path {
    val inAppDir = wellKnownPaths.applicationDir.resolve("7z.exe")
    if (exists(inAppDir)) {
        return inAppDir
    }
    val inUserDir = System.getProperty("user.dir").toPath().resolve("7z.exe")

    if (exists(inUserDir)) {
        return inUserDir
    }
    error("Failed to find 7zip executable")
}
