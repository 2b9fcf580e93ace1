/*
 * Zero-argument function object that returns a new
 * FusFieldDescriptions.EnterpriseRequiredPluginsConfigurationStep on every call, with no state
 * kept between calls.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseRequiredPluginsConfigurationStepFactory : () -> FusFieldDescriptions.EnterpriseRequiredPluginsConfigurationStep {
    override fun invoke(): FusFieldDescriptions.EnterpriseRequiredPluginsConfigurationStep {
        return FusFieldDescriptions.EnterpriseRequiredPluginsConfigurationStep()
    }
}
