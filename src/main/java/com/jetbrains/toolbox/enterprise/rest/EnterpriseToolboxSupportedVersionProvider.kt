package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * Asks the IDE Services server of this machine's organization which is the oldest Toolbox version it
 * still supports.
 */
class EnterpriseToolboxSupportedVersionProvider(
  private val downloadManager: DownloadManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
) {
  /**
   * The minimum supported version the server answers. It never guesses: with no organization, a
   * failed request or an answer without a version it throws, so no version check is passed on an
   * answer it could not get.
   */
  suspend fun getMinimumSupportedVersion(): BuildNumber {
    val serverUrl = enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl
      ?: throw IllegalStateException("No IDE Services organization is configured, the minimum supported Toolbox version is unknown")
    val url = "$serverUrl/api/toolbox/version"
    val (result, bytes) = downloadManager.createSession().getAsync(url, 0L, null, null, isJson = true)
    if (result !is DownloadResult.Downloaded) {
      throw IllegalStateException("Failed to get the minimum supported Toolbox version from $url: $result")
    }
    val version = (Json.parseToJsonElement(String(bytes)).jsonObject["minSupportedVersion"] as? JsonPrimitive)?.contentOrNull
      ?.takeIf { it.isNotBlank() }
      ?: throw IllegalStateException("The answer of $url names no minimum supported Toolbox version")
    Logger.info("Minimum Toolbox version supported by $serverUrl is $version")
    return BuildNumber(version)
  }
}
