/*
 * Ends an enterprise configuration run. It logs the tool name and version, then lifts the
 * CONFIGURING_BY_ENTERPRISE launch prohibition for the channel given at construction.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

internal class EnterpriseInitialConfigurationEndedStep(
    private val channelId: ChannelId,
    private val launchRestrictionManager: LaunchRestrictionManager
) : EnterpriseToolConfigurationStep {
    /**
     * The launch is allowed for the constructor's channelId, not one read from toolInstance. The
     * caller must therefore pass the matching channel.
     */
    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        Logger.info("Enterprise initial configuration ended for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        // The tool is now configured, we can allow launches again
        launchRestrictionManager.allowLaunch(
            channelId,
            CONFIGURING_BY_ENTERPRISE
        )

        // the toolInstance is returned unchanged
        return toolInstance
    }
}
