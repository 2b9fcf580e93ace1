/*
 * Records a project source that belongs to an installed tool: when it was last used, which tool
 * and channel it belongs to, and an optional source file.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * When serialized polymorphically, the name "installed-tool" marks this subtype, and the nullable
 * sourceFile goes through OkioPathSerializer.
 */
@Serializable
@SerialName("installed-tool")
data class InstalledToolProjectSource(
    override val lastInteraction: Instant,
    override val toolId: ToolId,
    @Serializable(with = OkioPathSerializer::class) override val sourceFile: Path?,
    val channelId: ChannelId,
) : ManagedToolProjectSource
