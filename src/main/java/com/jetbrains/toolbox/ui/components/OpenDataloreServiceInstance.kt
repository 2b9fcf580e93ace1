/*
 * Records a LAUNCH event on the services UI counter, tagged with the caller's generator, then
 * opens the Datalore instance's URL through the Compose UriHandler.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal fun openDataloreServiceInstance(
    statisticsManager: StatisticsManager,
    uriHandler: UriHandler,
    instance: ServiceInstance,
    generator: FusEnums.UIGenerator
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.services) {
        action = FusEnums.UIAction.LAUNCH
        // The receiver needs `this.` because the function parameter `generator` shadows this
        // property.
        this.generator = generator
    }

    // Throws ClassCastException for any other ServiceInstance type, and the launch event has
    // already been logged by then.
    uriHandler.openUri((instance as DataloreServiceInstance).instanceUrl)
}
