/*
 * Applies enterprise configuration to products tagged as IntelliJ-based or JetBrains products and
 * as enterprise-configurable, but only when the installed tool has no IntelliJ extension. For
 * these tools only the IDE-expiration restriction notification from the policy is applied.
 * preconfigure stores it on the tool instance through the tool manager, the first-time
 * configurator runs it as its single step, and later reconfiguration does nothing.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.EnterpriseConfigurable
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

/**
 * Each collaborator is injected; the channel extension modifier is only passed on to the
 * configurator built for first-time setup.
 */
class JbToolWithoutExtensionReconfigurator(
    private val applicationInfoService: ApplicationInfoService,
    private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
    private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
) : SingleToolReconfigurator {
    override val isLaunchProhibited: Boolean
        get() = false // we don't prohibit launch on this

    /**
     * A tool qualifies only when its product id carries both tags and the installed tool has no
     * IntelliJ extension, so a tagged product whose tool does have an extension returns false.
     */
    override fun isToolSupported(appTypeAndBuild: AppTypeAndBuild, toolInstance: ToolInstance): Boolean {
        val productHasTags = applicationInfoService.hasTags(
            appTypeAndBuild.toolId,
            IntelliJBasedOrJBProduct,
            EnterpriseConfigurable
        )

        return productHasTags && toolInstance.tool.intellijExtension == null
    }

    /**
     * toolInstance and configPath are not used here; the configurator gets exactly one step, built
     * from the policy's IDE-expiration notification settings.
     */
    override suspend fun createFirstTimeConfigurator(
        toolInstance: ToolInstance,
        options: ToolV2,
        configPath: Path
    ): EnterpriseMultistepToolConfigurator = EnterpriseMultistepToolConfigurator(
        configurationSteps = listOf(
            enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(options.notifications.ideExpiration)
        ),
        enterpriseChannelExtensionModifier = enterpriseChannelExtensionModifier
    )

    override suspend fun preconfigure(
        toolInstance: ToolInstance,
        channel: ChannelId,
        options: ToolV2,
        toolManager: ToolManager
    ) {
        // The update is computed from it, the instance the tool manager supplies for this channel,
        // not from the toolInstance parameter, so the notification lands on the manager's current
        // state.
        toolManager.changeToolInstance(channel) {
            enterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(
                toolInstance = it,
                ideExpirationConfiguration = options.notifications.ideExpiration
            )
        }
    }

    override suspend fun reconfigure(
        toolInstance: ToolInstance,
        channel: ChannelId,
        options: ToolV2,
        configPath: Path,
        toolManager: ToolManager
    ) {
        // nothing to reconfigure for tools without an IntelliJ extension
    }
}
