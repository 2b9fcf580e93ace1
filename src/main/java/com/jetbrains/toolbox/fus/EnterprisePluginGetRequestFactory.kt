/*
 * Zero-argument function object that returns a new FusFieldDescriptions.EnterprisePluginGetRequest
 * on each call.
 */
package com.jetbrains.toolbox.fus

internal object EnterprisePluginGetRequestFactory : () -> FusFieldDescriptions.EnterprisePluginGetRequest {
    override fun invoke(): FusFieldDescriptions.EnterprisePluginGetRequest {
        return FusFieldDescriptions.EnterprisePluginGetRequest()
    }
}
