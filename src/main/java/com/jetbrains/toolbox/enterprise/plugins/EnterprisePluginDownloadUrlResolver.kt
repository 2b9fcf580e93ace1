package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

/**
 * Performs the resolution of enterprise plugin download URL.
 */
class EnterprisePluginDownloadUrlResolver {

  /**
   * Builds download URL for the specified Enterprise plugin.
   */
  fun resolveUrl(
    config: TbeMachineConfig,
    toolId: String,
    buildNumber: BuildNumber,
    productCode: String,
    pluginId: PluginId,
    pluginVersion: String?,
    pluginChannel: EnterprisePluginChannel?,
    pluginSource: String?,
  ): HttpUrl? = resolveUrl(config, toolId, buildNumber, productCode, "/api/plugins/${pluginId}/archive", pluginVersion, pluginChannel, pluginSource)

  /**
   * Builds download URL for the specified Enterprise plugin.
   */
  fun resolveUrl(
    config: TbeMachineConfig,
    toolId: String,
    buildNumber: BuildNumber,
    productCode: String,
    pluginUrl: String,
    pluginVersion: String?,
    pluginChannel: EnterprisePluginChannel?,
    pluginSource: String?,
  ): HttpUrl? {
    // toHttpUrlOrNull returns null for text that is not an http or https URL, so a malformed
    // configured server address is logged and yields null instead of throwing.
    val tbeServerUrl = config.tbeServerUrl.toHttpUrlOrNull()

    if (tbeServerUrl == null) {
      Logger.warn("Failed to parse Toolbox Enterprise URL: ${config.tbeServerUrl}")
      return null
    }

    // pluginUrl is resolved relative to the server URL, so a path starting with "/" replaces the
    // server's path while the scheme, host and port are kept; null means it could not be resolved.
    val pluginDownloadUrl = tbeServerUrl.newBuilder(pluginUrl)
    if (pluginDownloadUrl == null) {
      Logger.warn("Failed to parse or resolve plugin installation URL: $pluginUrl")
      return null
    }

    // "version" joins the product code and the build number's string form with a dash, while
    // "build" carries the raw value.
    return pluginDownloadUrl
      .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
      .addQueryParameter("product", productCode)
      .addQueryParameter("version", "$productCode-$buildNumber")
      .addQueryParameter("appType", toolId)
      .addQueryParameter("build", buildNumber.value)
      .addQueryParameterIfValueNotNull("pluginVersion", pluginVersion)
      // The stable channel is always requested, in addition to any other requested channel.
      .let { builder ->
        if (pluginChannel == null || pluginChannel != EnterprisePluginChannel.stable)
          // Stable goes first and is skipped when it is the requested channel, so it is never sent
          // twice: "eap" gives channel[]=stable&channel[]=eap, while stable or null gives a single
          // channel[]=stable.
          builder.addQueryParameter("channel[]", EnterprisePluginChannel.stable.value)
        else builder
      }
      .addQueryParameterIfValueNotNull("channel[]", pluginChannel?.value)
      .addQueryParameterIfValueNotNull("source", pluginSource)
      .build()
  }

  /**
   * Adds the query parameter [name] with [value] only when [value] is not null.
   *
   * @return The same builder, so it may be used fluently.
   * @see [HttpUrl.Builder.addQueryParameter]
   */
  private fun HttpUrl.Builder.addQueryParameterIfValueNotNull(
    name: String,
    value: String?,
  ): HttpUrl.Builder = if (value != null) addQueryParameter(name, value) else this
}
