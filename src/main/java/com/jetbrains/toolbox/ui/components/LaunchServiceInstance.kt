/*
 * Logs a launch action for a service instance to the usage statistics counter, tagged with the
 * given UI generator, and then opens the instance's URL through the Compose URI handler.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

suspend fun launchServiceInstance(
    statisticsManager: StatisticsManager,
    uriHandler: UriHandler,
    instance: ServiceInstance,
    generator: FusEnums.UIGenerator,
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.services) {
        action = FusEnums.UIAction.LAUNCH
        // The receiver is named explicitly because the parameter called generator would otherwise
        // shadow the builder's property.
        this.generator = generator
    }
    uriHandler.openUri(instance.instanceUrl)
}
