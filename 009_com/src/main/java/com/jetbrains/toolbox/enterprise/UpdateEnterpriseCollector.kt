/*
 * Receives each update-check status that is running, logs the reason it carries and has the
 * handler reconfigure enterprise settings for the active tools.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class UpdateEnterpriseCollector(
    private val handler: EnterpriseApplicationHandler
) : FlowCollector<CheckingForUpdatesStatus> {
    override suspend fun emit(value: CheckingForUpdatesStatus) {
        Logger.info("Update of Enterprise VMOptions was initiated, reason: ${value.reason}")
        handler.updateEnterpriseForAllTools()
    }
}
