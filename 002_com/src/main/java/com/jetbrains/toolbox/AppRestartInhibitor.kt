/*
 * Contract for holding off an app restart while owners block it, then running a final action.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface AppRestartInhibitor {
    val restartRequested: StateFlow<Boolean>
    fun preventRestart(owner: Any)
    fun enableRestart(owner: Any)
    suspend fun requestRestart(action: suspend () -> Nothing): Nothing
}
