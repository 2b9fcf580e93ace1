package com.jetbrains.toolbox.feature.academy.impl.openCourse

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [block], which waits on the channel's operation; when the waiting coroutine is cancelled, the
 * channel's operation is cancelled too.
 */
context(toolManager: ToolManager)
internal suspend fun <R> withToolOperationCancellation(channelId: ChannelId, block: suspend () -> R): R =
    try {
        block()
    } catch (e: CancellationException) {
        toolManager.cancel(channelId)
        throw e
    }
