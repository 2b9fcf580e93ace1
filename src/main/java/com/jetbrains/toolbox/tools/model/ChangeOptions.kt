package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * This class models possible state for a [ToolInstance] which changes can be applied to
 */

@Serializable
data class ChangeOptions(
    /**
     * Update information, when present it is the chosen update that can be applied
     */
    val update: ToolUpdate?,

    /**
     * Update information for an update that should be skipped
     */
    val skippedUpdate: ToolUpdate?,

    /**
     * Downgrade information, when present it is the chosen downgrade that can be applied
     */
    val downgrade: ToolUpdate.Full?,

    /**
     * Overall outcome, provides hints as to why none of the above options are available at the moments
     */
    val status: Status
) {

    /**
     * Manual apply is allowed unless the directory is known to be unwritable; unverified
     * writability does not block it.
     */
    val isReadyToApply: Boolean
        get() = status == Status.Ok || status == Status.Postponed || status == Status.DirectoryWritabilityUnverified

    /**
     * Auto-apply is stricter and needs a plain Ok status, so postponed or unverified states wait
     * for the user.
     */
    val isReadyToAutoApply: Boolean
        get() = status == Status.Ok

    enum class Status {
        Ok,
        Postponed,
        DirectoryIsNotWritable,
        DirectoryWritabilityUnverified
    }

    object Factory {
    }

    companion object {

        /**
         * Has nothing to apply yet still reports Ok, so isReadyToApply is true.
         */
        val noChanges = ChangeOptions(
            update = null,
            skippedUpdate = null,
            downgrade = null,
            status = Status.Ok
        )
    }

}
