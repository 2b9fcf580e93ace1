/*
 * Zero-argument function object that returns a new
 * FusFieldDescriptions.EnterpriseDisabledPluginsConfigurationStep on every call, with no state
 * kept between calls.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseDisabledPluginsConfigurationStepFactory : () -> FusFieldDescriptions.EnterpriseDisabledPluginsConfigurationStep {
    override fun invoke(): FusFieldDescriptions.EnterpriseDisabledPluginsConfigurationStep {
        return FusFieldDescriptions.EnterpriseDisabledPluginsConfigurationStep()
    }
}
