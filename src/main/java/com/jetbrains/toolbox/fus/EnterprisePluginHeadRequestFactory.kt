/*
 * Zero-argument function object that returns a new
 * FusFieldDescriptions.EnterprisePluginHeadRequest on each call.
 */
package com.jetbrains.toolbox.fus

internal object EnterprisePluginHeadRequestFactory : () -> FusFieldDescriptions.EnterprisePluginHeadRequest {
    override fun invoke(): FusFieldDescriptions.EnterprisePluginHeadRequest {
        return FusFieldDescriptions.EnterprisePluginHeadRequest()
    }
}
