package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LaunchSpec
import com.jetbrains.toolbox.serialization.TextTemplate
import java.io.File

/**
 * A set of hooks for custom item processing (e.g., updating configuration or custom cleanup).
 */
abstract class ItemProcessor {
    /**
     * The title of the processor.
     */
    abstract val title: String

    /**
     * A hook to add custom actions when an item is added to the installed items list.
     *
     * @param item The new [InstalledItem].
     */
    open suspend fun onItemAdded(item: InstalledItem) { }

    /**
     * A hook to add custom actions when an item's fields are changed.
     */
    open suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) { }

    /**
     * A hook to add custom actions when an item is removed from the installed items list.
     *
     * @param item The removed [InstalledItem].
     */
    open suspend fun onItemRemoved(item: InstalledItem) { }

    /**
     * A hook invoked when an item is started.
     *
     * @param item The started [InstalledItem].
     */
    open suspend fun onItemStarted(item: InstalledItem) { }

    /**
     * A hook to add custom actions when an item is removed and the files are being deleted.
     *
     * @param item The removed [InstalledItem].
     */
    open suspend fun onItemDeleted(item: InstalledItem) { }

    /**
     * A hook to add custom actions to an item update.
     *
     * @param item The updated [InstalledItem].
     */
    open suspend fun onItemUpdated(item: InstalledItem) { }

    /**
     * A hook to apply a cleanup of its own.
     *
     * @param baseImageFeedItem - a [FileLocation] of the directory to be cleaned.
     */
    open fun cleanup(baseImageFeedItem: FileLocation) { }

    /**
     * A hook executed before a step in a launch script is executed.
     *
     * @param stage The current running [ActionType].
     * @param item The [InstalledItem] to be launched.
     * @param step A [LaunchSpec] of a step to be executed.
     * @param tempDir A temporary directory for the storage of temporary files.
     * @return The updated step.
     */
    open fun beforeStep(stage: ActionType, item: InstalledItem, step: LaunchSpec, tempDir: File): LaunchSpec {
        return step
    }

    /**
     * A hook executed before a command of a step is run.
     *
     * @param stage The current running [ActionType].
     * @param item The [InstalledItem] to be launched.
     * @param step A [LaunchSpec] of a step to be executed.
     * @param command The command text to be run.
     * @param tempDir A temporary directory for the storage of temporary files.
     * @return The updated command.
     */
    open fun beforeCommand(stage: ActionType, item: InstalledItem, step: LaunchSpec, command: TextTemplate, tempDir: File): TextTemplate {
        return command
    }

    /**
     * A hook executed after a command of a step is run.
     *
     * @param stage The current running [ActionType].
     * @param item The [InstalledItem] to be launched.
     * @param step A [LaunchSpec] of a step to be executed.
     * @param command The command text executed.
     * @param tempDir A temporary directory for the storage of temporary files.
     */
    open fun afterCommand(stage: ActionType, item: InstalledItem, step: LaunchSpec, command: TextTemplate, tempDir: File) { }

    /**
     * A hook executed after a step in a launch script is executed.
     *
     * @param stage The current running [ActionType].
     * @param item The [InstalledItem] to be launched.
     * @param step A [LaunchSpec] of a step to be executed.
     * @param tempDir A temporary directory for the storage of temporary files.
     */
    open fun afterStep(stage: ActionType, item: InstalledItem, step: LaunchSpec, tempDir: File) { }

}
