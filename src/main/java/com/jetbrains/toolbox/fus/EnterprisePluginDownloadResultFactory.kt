/*
 * Zero-argument function object that returns a new FusFieldDescriptions.EnterpriseDownloadResult
 * on each call.
 */
package com.jetbrains.toolbox.fus

internal object EnterprisePluginDownloadResultFactory : () -> FusFieldDescriptions.EnterpriseDownloadResult {
    override fun invoke(): FusFieldDescriptions.EnterpriseDownloadResult {
        return FusFieldDescriptions.EnterpriseDownloadResult()
    }
}
