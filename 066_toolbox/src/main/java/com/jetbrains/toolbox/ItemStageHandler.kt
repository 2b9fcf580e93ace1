/*
 * Base class for handlers that react to an item's lifecycle and installation stages through
 * overridable hooks. Every hook does nothing by default, and only getTitle must be implemented.
 * The prepare hooks return their input unchanged, so a subclass can substitute a different step or
 * command. The after hooks receive the same stage, item, step and directory context for follow-up
 * work.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.InstallCommand
import com.jetbrains.toolbox.serialization.InstallStep
import java.io.File

abstract class ItemStageHandler {
    open suspend fun onStart(item: ChannelItem) {}
    open suspend fun onUpdate(item: ChannelItem, previous: ChannelItem) {}
    open suspend fun onRemove(item: ChannelItem) {}
    open suspend fun onFinish(item: ChannelItem) {}
    open suspend fun onCancel(item: ChannelItem) {}
    open suspend fun onError(item: ChannelItem) {}

    abstract fun getTitle(): kotlin.String
    open fun onFeedItem(baseImageFeedItem: ImageFeedItem) {}
    open fun prepareStep(
        stage: InstallStage,
        item: ChannelItem,
        step: InstallStep,
        tempDir: File,
        logsDir: File
    ): InstallStep = step

    open fun prepareCommand(
        stage: InstallStage,
        item: ChannelItem,
        step: InstallStep,
        command: InstallCommand,
        tempDir: File,
        logsDir: File
    ): InstallCommand = command

    open fun afterCommand(
        stage: InstallStage,
        item: ChannelItem,
        step: InstallStep,
        command: InstallCommand,
        tempDir: File,
        logsDir: File
    ) {}

    open fun afterStep(
        stage: InstallStage,
        item: ChannelItem,
        step: InstallStep,
        tempDir: File,
        logsDir: File
    ) {}
}
