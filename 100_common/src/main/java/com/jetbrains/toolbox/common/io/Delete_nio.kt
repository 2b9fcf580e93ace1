/*
 * Deletes a file or tree in one call, falling back on failure to a depth-first pass that removes
 * children before their parent.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteRecursively

private val LOG = Logger.tag("IoUtils")

/**
 * Deletes the file or directory [path], returns `true` if deleted successfully.
 */
fun forceDeleteRecursively(path: Path): Boolean {
    try {
        path.deleteRecursively()
        return true
    } catch (e: IOException) {
        LOG.trace("Failed to delete $path by deleteRecursively")
    }

    // Unreadable attributes are taken to mean the path is already gone, which counts as success.
    val attributes = path.readAttributesOrNull(false)
        ?: return true

    val childrenDeleted = if (attributes.isDirectory) {
        // The child call runs before && so every child is tried even after one fails.
        listOrNull(path)?.fold(true) { allDeleted, nested ->
            forceDeleteRecursively(nested) && allDeleted
        } ?: true
    } else {
        true
    }

    return try {
        path.deleteExisting()
        true
    } catch (e: IOException) {
        // Logged only when all children went, so ancestors of a failed child don't log again.
        if (childrenDeleted) LOG.debug("Failed to delete '$path': ${e.message}")
        false
    }
}
