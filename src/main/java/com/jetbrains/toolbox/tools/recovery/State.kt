package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Paths need the explicit OkioPathSerializer, since kotlinx.serialization has no built-in
 * serializer for okio Path.
 */
@Serializable
data class State(
    val phase: Phase,
    @Serializable(OkioPathSerializer::class)
    val installationDirectory: Path,
    @Serializable(OkioPathSerializer::class)
    val unpackedDirectory: Path,
    @Serializable(OkioPathSerializer::class)
    val backupDirectory: Path?,
    val build: ToolBuild
) {
    /**
     * Constants are listed in the order an installation moves through them, from Init to
     * MoveFinished.
     */
    enum class Phase {
        /**
         * The installation hasn't started. This is the starting state.
         */
        Init,

        /**
         * The installation directory is being moved aside.
         */
        BackupStarted,

        /**
         * The installation directory has been moved aside to the backup path.
         */
        BackupFinished,

        /**
         * The new files are being copied into the installation directory.
         */
        MoveStarted,

        /**
         * The new files are in place in the installation directory.
         */
        MoveFinished
    }

}
