/*
 * Records a project's source for a tool installed on a given channel, adding that ChannelId to the
 * fields ManagedToolProjectSource requires.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Polymorphic output tags this type "installed-tool", and the nullable okio Path is written
 * through OkioPathSerializer.
 */
@Serializable
@SerialName("installed-tool")
data class InstalledToolProjectSource(
    override val lastInteraction: Instant,
    override val toolId: ApplicationType,
    @Serializable(with = OkioPathSerializer::class)
    override val sourceFile: Path?,
    val channelId: ChannelId
) : ManagedToolProjectSource
