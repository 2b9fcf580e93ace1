package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.StateFlow

interface ProviderViewManager {
    val environments: StateFlow<List<DevEnvironment>>
}
