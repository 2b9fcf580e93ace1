package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import org.tinylog.kotlin.Logger

/**
 * A class that handles the event when the [EnvironmentDescriptor.Tools] object of the environment descriptor is modified.
 * @property toolManager A [ToolManagerImpl] instance that contains the
 * applications refresher that will produce a refresh of the already discovered tools.
 */
internal class ToolSettingsUpdatedHandler(
    private val toolManager: ToolManagerImpl
) {

    /**
     * A method that will be invoked when the [EnvironmentDescriptor.Tools] configuration is updated.
     * It schedules an applications list refresh with [ModelUpdateReason.CONFIG_CHANGED].
     */
    suspend operator fun invoke(tools: EnvironmentDescriptor.Tools) {
        Logger.info("Tool settings are updated in the environment file")
        // Only a refresh of already discovered tools is requested, with the config-changed reason;
        // unlike the tool paths handler, no new discovery scan is started here.
        toolManager.applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }
}
