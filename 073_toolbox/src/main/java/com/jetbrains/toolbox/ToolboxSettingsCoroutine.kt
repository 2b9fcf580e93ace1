package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

@Suppress("UNUSED_PARAMETER")
internal suspend fun Logger.onToolboxSettings(scope: CoroutineScope) {
    refreshState(runImmediately = true)
}
