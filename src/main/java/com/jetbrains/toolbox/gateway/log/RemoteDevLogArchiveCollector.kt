package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/**
 * Collects the logs of an environment (the local side, the agent and, when [remoteChannelId] is
 * given, that tool) into one archive and returns its path; [showFile] reveals it to the user.
 */
interface RemoteDevLogArchiveCollector {
  suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: ChannelId?, showFile: Boolean = true): Path
}
