/*
 * Extension properties that read a ToolProcessState through safe casts to its marker interfaces;
 * the three nullable ones yield null when the state lacks that facet.
 */
package com.jetbrains.toolbox.tools.model

import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.platform.os.process.model.Pid

/**
 * True only for the RunningProcess subtype.
 */
val ToolProcessState.isRunning: Boolean
    get() = this is ToolProcessState.RunningProcess

val ToolProcessState.pidOrNull: Pid?
    get() = (this as? ToolProcessState.HasPid)?.pid

val ToolProcessState.channelIdOrNull: String?
    get() = (this as? ToolProcessState.MaybeHasChannelId)?.channelId

val ToolProcessState.connectionOrNull: IdeConnection?
    get() = (this as? ToolProcessState.MaybeHasConnection)?.connection
