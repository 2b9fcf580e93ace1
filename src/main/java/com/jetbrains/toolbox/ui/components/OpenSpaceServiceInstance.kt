/*
 * Records a LAUNCH event on the services UI counter, tagged with the caller's generator, then
 * opens the Space instance's URL through the Compose UriHandler.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

/**
 * The instance must be a SpaceServiceInstance; otherwise the cast throws ClassCastException after
 * the launch event is already logged.
 */
internal fun openSpaceServiceInstance(
    statisticsManager: StatisticsManager,
    uriHandler: UriHandler,
    instance: ServiceInstance,
    generator: FusEnums.UIGenerator
) {
    // log the launch of the service
    statisticsManager.logger.logVararg(Fus.Counters.UI.services) {
        action = FusEnums.UIAction.LAUNCH
        // The receiver needs `this.` because the function parameter `generator` shadows this
        // property.
        this.generator = generator
    }

    // open service instance
    uriHandler.openUri((instance as SpaceServiceInstance).instanceUrl)
}
