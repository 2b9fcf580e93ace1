package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.StateFlow

/**
 * A null config and an unset hook both give null.
 */
val EnterpriseConfig?.settingsChangedHook: String?
  get() = this?.hooks?.settingsChanged

val EnterpriseConfig?.isAdminLevelConfig: Boolean
  get() = this?.isAdminLevel ?: false

val EnterpriseConfig?.isOverriddenAuth: Boolean
  get() = this?.machineConfig?.overriddenAuthorization != null

/**
 * True for any present config, whatever its admin level.
 */
val EnterpriseConfigManager.isConnected: StateFlow<Boolean>
  get() = config.mapState { it != null }
