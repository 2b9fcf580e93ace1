package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/**
 * The collector of the dummy gateway module (written from it: no part holds it). Its environment manager has no
 * environments, so there is none to collect logs from; like the full collector, an unknown environment is an error.
 */
internal class DummyRemoteDevLogArchiveCollector : RemoteDevLogArchiveCollector {
  override suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: ChannelId?, showFile: Boolean): Path =
    error("Environment not found: $environmentId")
}
