/*
 * Decides whether a tool gets the enterprise configuration for VS Code-like editors, and builds
 * the ordered steps that apply it. Support is judged only from tags on the tool id, and both tags
 * must be present. First-time setup and later reconfiguration both start with the same extension
 * step and then the settings step from the factory. Reconfiguration adds a closing step tied to
 * the tool id and the launch restriction manager, and passes the configurator to the tool manager
 * instead of returning it.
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
        // The tool is handled here only when its id from appTypeAndBuild carries both the
        // VsCodeFamily and EnterpriseConfigurable tags.
        return applicationInfoService.hasTags(appTypeAndBuild.toolId, VsCodeFamily, EnterpriseConfigurable)
    }

    override suspend fun createFirstTimeConfigurator(
        toolInstance: ToolInstance,
        options: ToolV2,
        configPath: Path
    ): EnterpriseMultistepToolConfigurator {
        // The caller gets the configurator back, so this path leaves out the closing step that
        // reconfigure appends.
        return EnterpriseMultistepToolConfigurator(
            listOf(
                vsCodeConfigurationStepsFactory.createVsCodeExtensionStep(options),
                vsCodeConfigurationStepsFactory.createVsCodeSettingsStep(options),
            ), enterpriseChannelExtensionModifier
        )
    }

    override suspend fun reconfigure(
        toolInstance: ToolInstance,
        toolId: String,
        options: ToolV2,
        configPath: Path,
        toolManager: ToolManager
    ) {
        // The steps are listed in the same order as first-time setup, and the third step, built
        // with toolId, exists only on this path.
        toolManager.reconfigure(toolId, EnterpriseMultistepToolConfigurator(
            listOf(
                vsCodeConfigurationStepsFactory.createVsCodeExtensionStep(options),
                vsCodeConfigurationStepsFactory.createVsCodeSettingsStep(options),
                vsCodeConfigurationStepsFactory.createConfigurationEndedStep(toolId, launchRestrictionManager),
            ), enterpriseChannelExtensionModifier
        ))
    }
}
