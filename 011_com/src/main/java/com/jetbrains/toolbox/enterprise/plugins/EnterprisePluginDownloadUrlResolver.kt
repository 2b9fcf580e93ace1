/*
 * Builds the download URL for an enterprise plugin archive on the configured IDE Services server,
 * or returns null with a warning when the server URL or plugin path cannot be parsed. The
 * plugin-id overload only fills in the archive path and hands off to the general overload. That
 * overload resolves the path against the server URL, then appends the enterprise settings request
 * and the product, build, plugin version, channel and source query parameters in a fixed sequence.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

class EnterprisePluginDownloadUrlResolver {
    /**
     * The path starts with a slash, so it replaces any path already in the server URL rather than
     * appending to it.
     */
    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: String,
        buildNumber: BuildNumber,
        productCode: String,
        pluginId: PluginId,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel?,
        pluginSource: EnterprisePluginSource?,
    ): HttpUrl? = resolveUrl(
        config = config,
        toolId = toolId,
        buildNumber = buildNumber,
        productCode = productCode,
        pluginUrl = "/api/plugins/$pluginId/archive",
        pluginVersion = pluginVersion,
        pluginChannel = pluginChannel,
        pluginSource = pluginSource,
    )

    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: String,
        buildNumber: BuildNumber,
        productCode: String,
        pluginUrl: String,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel?,
        pluginSource: EnterprisePluginSource?,
    ): HttpUrl? {
        val baseUrl = config.tbeServerUrl.toHttpUrlOrNull() ?: run {
            Logger.warn("Failed to parse JetBrains IDE Services URL: ${config.tbeServerUrl}")
            return null
        }
        val pluginDownloadUrl = baseUrl.newBuilder(pluginUrl) ?: run {
            Logger.warn("Failed to parse or resolve plugin installation URL: $pluginUrl")
            return null
        }
        // Channels are sent as repeated channel[] entries: a null channel gives channel[]=stable,
        // stable gives it once, and any other channel X gives channel[]=stable followed by
        // channel[]=X.
        return pluginDownloadUrl
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .addQueryParameter("product", productCode)
            .addQueryParameter("version", "${productCode}-$buildNumber")
            .addQueryParameter("appType", toolId)
            .addQueryParameter("build", buildNumber.value)
            .addQueryParameterIfValueNotNull("pluginVersion", pluginVersion)
            .run {
                // The stable channel is always requested, unless it is already the requested channel
                if (pluginChannel == EnterprisePluginChannel.stable) this
                else addQueryParameter("channel[]", EnterprisePluginChannel.stable.value)
            }
            .addQueryParameterIfValueNotNull("channel[]", pluginChannel?.value)
            .addQueryParameterIfValueNotNull("source", pluginSource?.value)
            .build()
    }

    /**
     * Hands back the same builder for a null value, so the call chain in resolveUrl continues
     * without adding the parameter.
     */
    private fun HttpUrl.Builder.addQueryParameterIfValueNotNull(name: String, value: String?) =
        value?.let { addQueryParameter(name, it) } ?: this
}
