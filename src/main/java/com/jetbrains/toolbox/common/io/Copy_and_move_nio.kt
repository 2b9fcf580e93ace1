package com.jetbrains.toolbox.common.io

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import java.io.IOException
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.relativeTo

private val LOG = Logger.tag("IoUtils")

private fun copyOrMoveRecursivelyWithRetries(
    sourcePath: Path,
    targetPath: Path,
    deleteSource: Boolean,
    retries: Int,
    overwriteExisting: Boolean
) {
    // Runs retries + 1 attempts: retries = 3 gives four tries, and a negative value runs none and
    // returns without error.
    for (attempt in 0..retries) {
        val doRemove = attempt > 0  // Later attempts overwrite what the previous ones left behind
        // An earlier attempt may have left a partial copy at the target, so every retry replaces
        // existing entries whatever the caller asked.
        val overwrite = overwriteExisting || doRemove
        try {
            return copyOrMoveRecursively(sourcePath, targetPath, deleteSource, overwrite)
        } catch (e: Exception) {
            // Only the last attempt's exception reaches the caller; earlier failures are logged
            // and dropped.
            if (attempt < retries) {
                LOG.debug("Failed on attempt #$attempt. Retrying", e)
            } else {
                throw e
            }
        }
    }
}

private fun copyOrMoveRecursively(
    sourcePath: Path,
    targetPath: Path,
    deleteSource: Boolean,
    overwriteExisting: Boolean
) {
    try {
        when {
            // Checked before the directory case so a link is copied as a link (NOFOLLOW_LINKS),
            // never followed into its target.
            sourcePath.isSymbolicLink() -> {
                // The parent is null for a single-element relative path, which then needs no
                // directory created.
                targetPath.parent?.let { it.createDirectories() }
                if (overwriteExisting) {
                    sourcePath.copyTo(
                        targetPath,
                        StandardCopyOption.COPY_ATTRIBUTES,
                        StandardCopyOption.REPLACE_EXISTING,
                        LinkOption.NOFOLLOW_LINKS
                    )
                } else {
                    sourcePath.copyTo(targetPath, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
                }
            }

            sourcePath.isDirectory(LinkOption.NOFOLLOW_LINKS) -> {
                targetPath.createDirectories()
                // Moving deletes each child as it is copied, so by the time the directory itself
                // is deleted it is empty.
                sourcePath.listDirectoryEntries().forEach { sourceItem ->
                    val targetItem = targetPath.resolve(sourceItem.relativeTo(sourcePath))
                    copyOrMoveRecursively(sourceItem, targetItem, deleteSource, overwriteExisting)
                }
            }

            else -> {
                targetPath.parent?.let { it.createDirectories() }
                if (overwriteExisting) {
                    sourcePath.copyTo(
                        targetPath,
                        StandardCopyOption.COPY_ATTRIBUTES,
                        StandardCopyOption.REPLACE_EXISTING,
                        LinkOption.NOFOLLOW_LINKS
                    )
                } else {
                    sourcePath.copyTo(targetPath, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
                }
            }
        }

        // The source is deleted only after its copy succeeded, so a failure leaves the source in
        // place.
        if (deleteSource) {
            sourcePath.deleteExisting()
        }
    } catch (e: Exception) {
        // Each recursion level wraps the failure again, so a deep error arrives nested once per
        // directory above it.
        val op = if (deleteSource) "move" else "copy"
        throw IOException(
            """Failed to $op $sourcePath -> $targetPath
            |  ${info(sourcePath)}
            |  ${info(targetPath)}
        """.trimMargin(),
            e
        )
    }
}

/**
 * Copies a file or a directory to a given [targetPath], optionally overwriting an existing target.
 * The [retries] sets up the number of retries in case of failure.
 */
fun copyRecursively(
    sourcePath: Path,
    targetPath: Path,
    overwriteExisting: Boolean = false,
    retries: Int = 3
) = copyOrMoveRecursivelyWithRetries(sourcePath, targetPath, deleteSource = false, retries, overwriteExisting)


/**
 * Moves a file or a directory to a given [targetPath], optionally overwriting an existing target.
 * The [retries] sets up the number of retries in case of failure.
 */
fun moveRecursively(
    sourcePath: Path,
    targetPath: Path,
    overwriteExisting: Boolean,
    retries: Int
) = copyOrMoveRecursivelyWithRetries(sourcePath, targetPath, deleteSource = true, retries, overwriteExisting)


/**
 * Tries to move a file or a directory [sourcePath] -> [targetPath] atomically. In case of
 * exception the file or tree is being copied and the source is deleted.
 */
fun safeAtomicMove(
    sourcePath: Path,
    targetPath: Path,
    overwriteExisting: Boolean = false,
    retries: Int = 3
) {
    try {
        LOG.info("Moving $sourcePath -> $targetPath atomically")
        // overwriteExisting is not passed here, so it only affects the copy-and-delete fallback.
        sourcePath.moveTo(targetPath, StandardCopyOption.ATOMIC_MOVE)
        LOG.info("Moved $sourcePath -> $targetPath atomically")
    } catch (e: IOException) {
        LOG.info("Atomic move from $sourcePath to $targetPath failed with message <${e.message}>, proceeding with copy-and-delete")
        // fall back to copy-and-delete
        moveRecursively(sourcePath, targetPath, overwriteExisting, retries)
        LOG.info("Copied $sourcePath to $targetPath, deleting $sourcePath")
    }
}
