package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.annotations.Rpc

/**
 * A remote service for managing and monitoring tool settings.
 * This service provides functionality for retrieving and updating settings of various tools,
 * identified by their remote channel IDs. It allows for both detailed and compact representations
 * of settings and supports updates for auto-update, custom name, update options, and version control.
 */
@Rpc
interface ToolSettingsService {

  /**
   * Returns a StateFlow, so one call gives the current map and later changes.
   */
  suspend fun getAllSettings(): StateFlow<Map<RemoteChannelId, ToolSettingsDto>>

  suspend fun getCompactSettings(): StateFlow<Map<RemoteChannelId, CompactToolSettingsDto>>

  /**
   * The flow's value is nullable, so observers must handle null for this channel id rather than
   * assume settings exist.
   */
  suspend fun getSettings(remoteChannelId: RemoteChannelId): StateFlow<ToolSettingsDto?>

  suspend fun setAutoUpdate(remoteChannelId: RemoteChannelId, value: Boolean): Unit

  /**
   * Unlike the other setters, this one accepts null.
   */
  suspend fun setCustomName(remoteChannelId: RemoteChannelId, value: String?): Unit

  suspend fun selectUpdateToOption(remoteChannelId: RemoteChannelId, value: Int): Unit

  suspend fun setKeepUsingVersion(remoteChannelId: RemoteChannelId, value: Boolean): Unit
}
