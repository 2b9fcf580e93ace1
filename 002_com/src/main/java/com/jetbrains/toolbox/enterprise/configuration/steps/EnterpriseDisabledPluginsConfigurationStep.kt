/*
 * Applies the enterprise disabled-plugins policy to a tool instance, acting on a change result
 * passed in at construction. With Changes, the manager applies the diff together with the full
 * options. With NoChanges, the updater only records the disabled and not-disabled lists on the
 * instance. With MissingDisabledPluginsFile, the updater produces an instance without enterprise
 * disabled plugins. Any other result returns the instance unchanged. Apart from its constructor
 * inputs the step keeps no state, so the options and the result must come from the same
 * calculation.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

internal class EnterpriseDisabledPluginsConfigurationStep(
    private val enterpriseDisabledPluginsManager: EnterpriseDisabledPluginsManager,
    private val disabledPlugins: DisabledPluginOptionsV2,
    private val disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result
) : EnterpriseToolConfigurationStep {

    override val displayName: LocalizableString = trl("Applying disabled plugins\u2026")

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
        var ti = toolInstance
        // The else branch means new result kinds compile silently and leave the instance
        // untouched.
        when (disabledPluginsChanges) {
            is EnterpriseDisabledPluginsChangesCalculator.Result.Changes -> {
                Logger.info("Applying TBE disabled plugins to $toolName")
                // Only this branch goes through the manager, which receives both the computed diff
                // and the complete options.
                ti = enterpriseDisabledPluginsManager.applyDisabledPlugins(
                    toolInstance = ti,
                    diff = disabledPluginsChanges.disabledPlugins,
                    disabledPlugins = disabledPlugins
                )
            }

            is EnterpriseDisabledPluginsChangesCalculator.Result.NoChanges -> {
                // With nothing to change, only the instance's recorded enterprise lists are
                // refreshed from the options.
                ti = EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseDisabledPlugins(
                    toolInstance = ti,
                    enterpriseDisabledPlugins = disabledPlugins.disabled,
                    enterpriseNotDisabledPlugins = disabledPlugins.notDisabled
                )
            }

            is EnterpriseDisabledPluginsChangesCalculator.Result.MissingDisabledPluginsFile -> {
                // When the file is missing, the instance is updated to carry no enterprise
                // disabled plugins.
                ti = EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseDisabledPlugins(
                    toolInstance = ti
                )
            }

            else -> {
            }
        }

        return ti
    }

}
