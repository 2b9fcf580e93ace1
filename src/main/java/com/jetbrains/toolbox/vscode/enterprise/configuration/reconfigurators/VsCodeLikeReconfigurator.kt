/*
 * Builds enterprise configurators for VS Code–family tools and decides which tools qualify for
 * them. Both builder methods assemble an EnterpriseMultistepToolConfigurator from factory-made
 * extension and settings steps, paired with the shared channel extension modifier. The reconfigure
 * path appends a configuration-ended step for the channel and hands the result to the ToolManager.
 * The first-time path returns its configurator to the caller instead.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.EnterpriseConfigurable
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.vscode.VsCodeFamily
import com.jetbrains.toolbox.vscode.enterprise.configuration.VSCodeConfigurationStepsFactory
import okio.Path

class VsCodeLikeReconfigurator(
    private val applicationInfoService: ApplicationInfoService,
    private val vsCodeConfigurationStepsFactory: VSCodeConfigurationStepsFactory,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val launchRestrictionManager: LaunchRestrictionManager
) : SingleToolReconfigurator {
    override fun isToolSupported(appTypeAndBuild: AppTypeAndBuild, toolInstance: ToolInstance): Boolean {
        // Eligibility is decided from the tags registered for appTypeAndBuild.toolId, checked
        // against VsCodeFamily and EnterpriseConfigurable.
        return applicationInfoService.hasTags(appTypeAndBuild.toolId, VsCodeFamily, EnterpriseConfigurable)
    }

    override suspend fun reconfigure(
        toolInstance: ToolInstance,
        channel: ChannelId,
        options: ToolV2,
        configPath: Path,
        toolManager: ToolManager
    ) {
        // Steps are listed extension first, then settings, with the configuration-ended step last;
        // that last step receives the channel and the launch restriction manager.
        val toolConfigurator = EnterpriseMultistepToolConfigurator(
            listOf(
                vsCodeConfigurationStepsFactory.createVsCodeExtensionStep(options),
                vsCodeConfigurationStepsFactory.createVsCodeSettingsStep(options),
                vsCodeConfigurationStepsFactory.createConfigurationEndedStep(
                    channel,
                    launchRestrictionManager
                )
            ),
            enterpriseChannelExtensionModifier
        )
        // The configurator is passed to the tool manager together with the channel, rather than
        // being run here.
        toolManager.reconfigure(channel, toolConfigurator)
    }

    override suspend fun createFirstTimeConfigurator(
        toolInstance: ToolInstance,
        options: ToolV2,
        configPath: Path
    ): EnterpriseMultistepToolConfigurator {
        // Unlike reconfigure, this list has no configuration-ended step, and the caller receives
        // the configurator rather than the tool manager.
        return EnterpriseMultistepToolConfigurator(
            listOf(
                vsCodeConfigurationStepsFactory.createVsCodeExtensionStep(options),
                vsCodeConfigurationStepsFactory.createVsCodeSettingsStep(options)
            ), enterpriseChannelExtensionModifier
        )
    }
}
