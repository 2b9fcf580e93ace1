/*
 * Zero-argument function object that returns a new FusFieldDescriptions.EnterprisePluginsDownload
 * on each call.
 */
package com.jetbrains.toolbox.fus

internal object EnterprisePluginsDownloadFactory : () -> FusFieldDescriptions.EnterprisePluginsDownload {
    override fun invoke(): FusFieldDescriptions.EnterprisePluginsDownload {
        return FusFieldDescriptions.EnterprisePluginsDownload()
    }
}
