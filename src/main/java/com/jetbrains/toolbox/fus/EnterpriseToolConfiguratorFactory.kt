/*
 * Zero-argument function object that returns a new FusFieldDescriptions.EnterpriseToolConfigurator
 * on each call.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseToolConfiguratorFactory : () -> FusFieldDescriptions.EnterpriseToolConfigurator {
    override fun invoke(): FusFieldDescriptions.EnterpriseToolConfigurator {
        return FusFieldDescriptions.EnterpriseToolConfigurator()
    }
}
