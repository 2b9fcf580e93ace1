/*
 * Builds the URL for downloading a plugin archive from the Toolbox Enterprise server. The
 * plugin-id overload only fills in the archive path and hands off to the general overload. That
 * overload resolves the path against the configured server URL, then appends the enterprise
 * settings and query parameters for the product, build and plugin. It logs a warning and returns
 * null if the server URL or the path cannot be parsed.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger

class EnterprisePluginDownloadUrlResolver {

  fun resolveUrl(config: TbeMachineConfig, toolId: String, buildNumber: BuildNumber, productCode: String, pluginId: PluginId, pluginVersion: String?, pluginChannel: String?): HttpUrl? = resolveUrl(
    config = config,
    toolId = toolId,
    buildNumber = buildNumber,
    productCode = productCode,
    pluginUrl = "/api/ij-plugins/$pluginId/archive",
    pluginVersion = pluginVersion,
    pluginChannel = pluginChannel
  )

  fun resolveUrl(
    config: TbeMachineConfig,
    toolId: String,
    buildNumber: BuildNumber,
    productCode: String,
    pluginUrl: String,
    pluginVersion: String? = null,
    pluginChannel: String? = null,
  ): HttpUrl? {
    val baseUrl = config.tbeServerUrl.toHttpUrlOrNull()
    if (baseUrl == null) {
      Logger.warn("Failed to parse Toolbox Enterprise URL: ${config.tbeServerUrl}")
      return null
    }

    // A path that starts with a slash, as the overload above passes, replaces any path already in
    // the server URL. newBuilder returns null when the link cannot be resolved.
    val pluginDownloadUrl = baseUrl.newBuilder(pluginUrl)

    if (pluginDownloadUrl == null) {
      Logger.warn("Failed to parse or resolve plugin installation URL: $pluginUrl")
      return null
    }

    // The version value is the product code, a hyphen, then the string form of buildNumber.
    return pluginDownloadUrl
      .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
      .addQueryParameter("product", productCode)
      .addQueryParameter("version", "$productCode-$buildNumber")
      .addQueryParameter("appType", toolId)
      .addQueryParameter("build", buildNumber.asString)
      .addQueryParameterIfValueNotNull("pluginVersion", pluginVersion)
      .addQueryParameterIfValueNotNull("channel", pluginChannel)
      .build()
  }

  /**
   * Keeps the builder chain unbroken, and adds no parameter at all, not even an empty one, when
   * the value is null.
   */
  private fun HttpUrl.Builder.addQueryParameterIfValueNotNull(name: String, value: String?): HttpUrl.Builder {
    return if (value != null) addQueryParameter(name, value) else this
  }
}
