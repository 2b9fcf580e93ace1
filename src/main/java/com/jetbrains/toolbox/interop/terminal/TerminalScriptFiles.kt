/*
 * Removes temporary terminal script files, either one file at a time or by sweeping a directory
 * for prefixed regular files older than a day. A concurrent set of already swept directories is
 * shared by all callers in the process, and its atomic add means that simultaneous first calls for
 * the same directory sweep it only once.
 */
package com.jetbrains.toolbox.interop.terminal

import java.io.IOException
import java.nio.file.DirectoryIteratorException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.hours

internal const val TERMINAL_SCRIPT_PREFIX = "toolbox-terminal-"

private val STALE_TERMINAL_SCRIPT_AGE = 24.hours
private val sweptDirectories = ConcurrentHashMap.newKeySet<Path>()

/**
 * A file that is already gone is not an error, and I/O and security failures are ignored.
 */
internal fun deleteScriptBestEffort(script: Path) {
    try {
        Files.deleteIfExists(script)
    } catch (_: IOException) {
    } catch (_: SecurityException) {
    }
}

// Each directory is swept for leftover scripts at most once per process
internal fun deleteStaleTerminalScriptsOnce(directory: Path) {
    // The directory is recorded before the sweep runs, so a sweep that fails with an I/O error is
    // not retried later.
    if (!sweptDirectories.add(directory)) return
    // Example: a script last modified 25 hours ago is before the cutoff and is deleted, while one
    // modified 23 hours ago is kept.
    val cutoff = Instant.now().minusMillis(STALE_TERMINAL_SCRIPT_AGE.inWholeMilliseconds)
    try {
        Files.newDirectoryStream(directory, "$TERMINAL_SCRIPT_PREFIX*").use { scripts ->
            for (script in scripts) {
                if (script.isStaleScript(cutoff)) deleteScriptBestEffort(script)
            }
        }
    } catch (_: IOException) {
    } catch (_: DirectoryIteratorException) {
    }
}

private fun Path.isStaleScript(cutoff: Instant): Boolean =
    try {
        // Symbolic links are not followed and so are never deleted, and a file whose timestamp
        // cannot be read counts as not stale.
        Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS) &&
            Files.getLastModifiedTime(this, LinkOption.NOFOLLOW_LINKS).toInstant().isBefore(cutoff)
    } catch (_: IOException) {
        false
    }
