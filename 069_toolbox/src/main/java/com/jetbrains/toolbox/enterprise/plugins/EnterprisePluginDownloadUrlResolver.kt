/*
 * Builds the download URL for an enterprise plugin archive by resolving a plugin path against the
 * configured server URL and appending the build, product, channel and other query parameters. The
 * id-based overload only derives the path "/api/plugins/<id>/archive" and passes it to the
 * string-based overload, which does all the work. That overload returns null and logs a warning
 * when either the server URL or the plugin path cannot be parsed. Otherwise it returns the built
 * URL.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

internal class EnterprisePluginDownloadUrlResolver {

    /**
     * Returns the builder unchanged for a null value, so optional parameters can stay inside a
     * single call chain.
     */
    private fun HttpUrl.Builder.addQueryParameterIfValueNotNull(
        name: String,
        value: String?
    ): HttpUrl.Builder {
        return if (value != null) {
            addQueryParameter(name, value)
        } else {
            this
        }
    }

    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: ApplicationType,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginId: PluginId,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?,
    ): HttpUrl? {
        // The leading slash makes OkHttp resolve this as an absolute path, replacing any path
        // already in the server URL.
        return resolveUrl(
            config,
            toolId,
            buildNumber,
            productCode,
            "/api/plugins/${pluginId}/archive",
            pluginVersion,
            pluginChannel,
            pluginSource
        )
    }

    fun resolveUrl(
        config: TbeMachineConfig,
        toolId: ApplicationType,
        buildNumber: BuildNumber,
        productCode: String?,
        pluginUrl: String,
        pluginVersion: String?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: String?,
    ): HttpUrl? {
        // The same version string is used for both the "version" and "build" parameters below.
        val build = buildNumber.semVersion()
        val baseUrl = config.tbeServerUrl.toHttpUrlOrNull()
            ?: run {
                Logger.warn("Failed to parse JetBrains IDE Services URL: ${config.tbeServerUrl}")
                return null
            }
        //resolve the relative url against the client's server url
        val pluginDownloadUrl = baseUrl.newBuilder(pluginUrl)
            ?: run {
                Logger.warn("Failed to parse or resolve plugin installation URL: $pluginUrl")
                return null
            }
        //and add the enterprise settings to the base url request
        val enterpriseSettingsRequest = enterpriseSettingsRequest()
        val urlWithEnterpriseSettings = pluginDownloadUrl.addEnterpriseSettingsRequest(enterpriseSettingsRequest)
        //and add all the required query parameters
        val fullUrl = (if (productCode != null) {
            urlWithEnterpriseSettings.addQueryParameter("product", productCode)
                .addQueryParameter("version", "$productCode-$build")
        } else {
            urlWithEnterpriseSettings.addQueryParameter("version", build)
        }).addQueryParameter("appType", toolId.value)
            .addQueryParameter("build", build)
            .addQueryParameterIfValueNotNull("pluginVersion", pluginVersion)
            .let {
                // A stable request carries one channel[] entry. Any other channel first adds
                // channel[]=stable and then the requested channel's value.
                if (pluginChannel.equals(EnterprisePluginChannel.stable)) {
                    it
                } else {
                    //a non-stable channel is requested together with the stable channel
                    it.addQueryParameter("channel[]", EnterprisePluginChannel.stable.value)
                }
            }
            .addQueryParameterIfValueNotNull("channel[]", pluginChannel.value)
            .addQueryParameterIfValueNotNull("source", pluginSource)
            .build()
        return fullUrl
    }
}
