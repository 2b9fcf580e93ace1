/*
 * Zero-argument function object that returns a new
 * FusFieldDescriptions.EnterpriseVmOptionsConfigurationStep on every call, keeping no state.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseVmOptionsConfigurationStepFactory : () -> FusFieldDescriptions.EnterpriseVmOptionsConfigurationStep {
    override fun invoke(): FusFieldDescriptions.EnterpriseVmOptionsConfigurationStep {
        return FusFieldDescriptions.EnterpriseVmOptionsConfigurationStep()
    }
}
