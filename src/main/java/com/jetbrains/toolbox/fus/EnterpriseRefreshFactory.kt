/*
 * Zero-argument function object returning a new FusFieldDescriptions.EnterpriseRefresh on each
 * call.
 */
package com.jetbrains.toolbox.fus

internal object EnterpriseRefreshFactory : () -> FusFieldDescriptions.EnterpriseRefresh {
    override fun invoke(): FusFieldDescriptions.EnterpriseRefresh {
        return FusFieldDescriptions.EnterpriseRefresh()
    }
}
