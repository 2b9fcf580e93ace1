/*
 * Zero-argument function object that returns a new FusFieldDescriptions.EnterpriseDisabledPlugins
 * on each call.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseDisabledPluginsFactory : () -> FusFieldDescriptions.EnterpriseDisabledPlugins {
    override fun invoke(): FusFieldDescriptions.EnterpriseDisabledPlugins {
        return FusFieldDescriptions.EnterpriseDisabledPlugins()
    }
}
