/*
 * Zero-argument function object that returns a new
 * FusFieldDescriptions.EnterpriseToolReconfigurator instance on every call.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseToolReconfiguratorFactory : () -> FusFieldDescriptions.EnterpriseToolReconfigurator {
    override fun invoke(): FusFieldDescriptions.EnterpriseToolReconfigurator {
        return FusFieldDescriptions.EnterpriseToolReconfigurator()
    }
}
