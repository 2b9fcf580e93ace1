/*
 * Contract for starting an update and observing its current status.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface UpdateManager {
    suspend fun update(automaticUpdate: Boolean)
    /**
     * Being a StateFlow, it always holds a current value for new collectors.
     */
    val status: StateFlow<UpdateInfo>
}
