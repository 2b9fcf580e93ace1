/*
 * Zero-argument function object returning a new FusFieldDescriptions.EnterpriseVmOptions on each
 * call.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseVmOptionsFactory : () -> FusFieldDescriptions.EnterpriseVmOptions {
    override fun invoke(): FusFieldDescriptions.EnterpriseVmOptions {
        return FusFieldDescriptions.EnterpriseVmOptions()
    }
}
