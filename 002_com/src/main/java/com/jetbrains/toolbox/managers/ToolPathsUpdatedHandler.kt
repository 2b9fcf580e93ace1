package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import org.tinylog.kotlin.Logger

/**
 * A class that handles the event when the [Collection] of [EnvironmentDescriptor.ToolLocation] has been updated
 * in the environment descriptor.
 * @property toolManager A class holding the local tool provider that will start the new discovery.
 */
internal class ToolPathsUpdatedHandler(
    private val toolManager: ToolManagerImpl
) {

    /**
     * A method that gets called when the tool paths are updated in the environment descriptor.
     */
    suspend operator fun invoke(locations: Collection<EnvironmentDescriptor.ToolLocation>) {
        // Logged before the scan starts, so the entry appears even if the scan call suspends for a
        // long time or throws.
        Logger.info("Tool paths are updated in the environment file, scan for new tools.")
        toolManager.localToolProvider.initiateCompleteScan()
    }
}
