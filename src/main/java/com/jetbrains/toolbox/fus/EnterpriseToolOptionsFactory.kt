/*
 * Zero-argument function object returning a new FusFieldDescriptions.EnterpriseToolOptions on each
 * call.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseToolOptionsFactory : () -> FusFieldDescriptions.EnterpriseToolOptions {
    override fun invoke(): FusFieldDescriptions.EnterpriseToolOptions {
        return FusFieldDescriptions.EnterpriseToolOptions()
    }
}
