package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.StateFlow

/**
 * Extension checking if the given config is configured on admin level.
 */
fun EnterpriseConfig?.isAdminLevelConfig() = this?.isAdminLevel ?: false

/**
 * Extension telling whether an enterprise config is currently present.
 */
val EnterpriseConfigManager.isConnected: StateFlow<Boolean>
    get() = config.mapState { config -> config != null }
