/*
 * Exposes a Flow whose emissions are whole sets of FrozenToolInfo, with each record describing one
 * tool process.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.Flow
import okio.Path

interface ToolsFreezesDetector {
    val freezesFlow: Flow<Set<FrozenToolInfo>>

    /**
     * Because channelId is private, it still counts in the data class equals and hashCode, but
     * callers cannot read it.
     */
    data class FrozenToolInfo(
        val pid: Pid,
        private val channelId: ChannelId,
        val productCode: String?,
        val name: String,
        val icon: Image?,
        val isRemoteClient: Boolean,
        val logsPath: Path?
    )
}
