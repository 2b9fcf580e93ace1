/*
 * Records the same launch statistic as launchServiceInstance and then opens the instance URL.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

suspend fun launchServiceInstanceAlt(
    statisticsManager: StatisticsManager,
    uriHandler: UriHandler,
    instance: ServiceInstance,
    generator: FusEnums.UIGenerator,
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.services) {
        action = FusEnums.UIAction.LAUNCH
        this.generator = generator
    }
    // The URI opens only after the logging call returns, so a failing open cannot skip the
    // statistic.
    uriHandler.openUri(instance.instanceUrl)
}
