/*
 * Base for install-pipeline extensions, where each open callback defaults to a no-op and only
 * getStepName must be implemented. The suspend callbacks receive item lifecycle events.
 * prepareStep and prepareCommand return their input unchanged unless overridden. onCommandExecuted
 * and onStepExecuted receive the same stage, item, step, temp and log directories.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Command
import com.jetbrains.toolbox.model.Step
import java.io.File

abstract class InstallPipelineHook {
    abstract fun getStepName(): String

    open suspend fun onItemAdded(item: InstalledItem) = Unit
    open suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) = Unit
    open suspend fun onItemRemoved(item: InstalledItem) = Unit
    open suspend fun onItemStarted(item: InstalledItem) = Unit
    open suspend fun onItemFinished(item: InstalledItem) = Unit
    open suspend fun onItemFailed(item: InstalledItem) = Unit

    open fun onFeedItemPrepared(baseImageFeedItem: BaseImageFeedItem) = Unit

    /**
     * The default returns the incoming step itself, so a hook that does not override it leaves the
     * step as it was.
     */
    open fun prepareStep(
            stage: InstallStage,
            item: InstalledItem,
            step: Step,
            tempDir: File,
            logsDir: File,
    ): Step = step

    open fun prepareCommand(
            stage: InstallStage,
            item: InstalledItem,
            step: Step,
            command: Command,
            tempDir: File,
            logsDir: File,
    ): Command = command

    open fun onCommandExecuted(
            stage: InstallStage,
            item: InstalledItem,
            step: Step,
            command: Command,
            tempDir: File,
            logsDir: File,
    ) = Unit

    open fun onStepExecuted(
            stage: InstallStage,
            item: InstalledItem,
            step: Step,
            tempDir: File,
            logsDir: File,
    ) = Unit
}
