package com.jetbrains.toolbox.platform.workspace

import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.kotlin.Logger

/**
 * Non-local or rootless workspaces always count as existing; one existing root suffices.
 */
internal suspend fun WorkspaceEntity.checkExists(): Boolean = if (environment.isLocal && roots.isNotEmpty()) {
    val actuallyExists = roots.any { Path.of(it).safeCheckExists() }
    // Writes only on mismatch, avoiding a needless change.
    if (exists != actuallyExists) {
        change {
            setExists(actuallyExists)
        }
    }
    actuallyExists
} else true

private fun Path.safeCheckExists(): Boolean = try {
    Files.exists(this)
} catch (ex: Exception) {
    Logger.warn("Couldn't check existence of path $this due to error: ${ex.message}")
    true // Assume it exists
}
