/*
 * Asks the enterprise server for the settings of one tool build and returns that build's entry, or
 * null. getToolOptions serializes a one-item request and POSTs it with the given token to the
 * server's tools/settings endpoint. It hands a successful body to getResponse, which tries the v2
 * format first and, failing that, converts a v1 answer into v2. Failures are logged and yield null
 * instead of an exception.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.getHttpClient
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.tinylog.kotlin.Logger

class EnterpriseToolOptionsProviderImpl : EnterpriseToolOptionsProvider {
  /**
   * Unknown keys are ignored so extra server fields do not break decoding, and encodeDefaults
   * writes default-valued request fields into the JSON.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
  }

  override suspend fun getToolOptions(
    config: TbeMachineConfig,
    token: String,
    toolId: ApplicationType,
    buildNumber: BuildNumber
  ): ToolV2? {
    try {
      val settingsRequest =
        enterpriseSettingsRequest(listOf(AppTypeAndBuild(toolId, buildNumber, null)))

      val requestBody = json.encodeToString(EnterpriseSettingsRequest.serializer(), settingsRequest).toRequestBody(
        contentType = "application/json".toMediaType()
      )

      val request = Request.Builder()
        .post(requestBody)
        .url(config.tbeServerUrl + "/api/tools/settings")
        .header("User-Agent", Build.userAgent)
        .header("Authorization", token)
        .build()
      // The HTTP client is looked up in the calling coroutine's context, so it must be present
      // there.
      val call = coroutineContext.getHttpClient().newCall(request)

      val response = call.await()

      if (response.isSuccessful) {
        // A missing body, or one that neither format can parse, becomes an empty list, so find
        // returns null. A match needs both the app type and the build number to be equal.
        return response.use { it.body?.use { body -> getResponse(body) } ?: EnterpriseV2SettingsResponse(emptyList()) }.tools.find {
          it.appType == toolId && it.build == buildNumber
        }
      } else {
        // The error body is read into the log message, and both the body and the response are
        // closed.
        val message = response.use {
          "Retrieving enterprise options failed with code ${it.code} and message ${it.body?.use { it.charStream().use { it.readText() } }}"
        }
        Logger.info(message)
        return null
      }
    } catch (e: Exception) {
      Logger.warn("Failed to retrieve enterprise options. ${e.message}")
      return null
    }
  }

  private fun getResponse(body: ResponseBody): EnterpriseV2SettingsResponse? {
    // The body is read into a string once so the v1 fallback can decode it a second time.
    val content = body.charStream().use { it.readText() }

    try {
      return json.decodeFromString<EnterpriseV2SettingsResponse>(content)
    } catch (e: Exception) {
      Logger.warn("Could not parse to new response, using fallback to v1: $e")
    }

    // Older servers answer in the v1 format; convert it to v2 with every setting non-mandatory.
    try {
      val parsed = json.decodeFromString<EnterpriseV1SettingsResponse>(content)

      return EnterpriseV2SettingsResponse(
        parsed.tools.map {
          ToolV2(
            appType = it.appType,
            build = it.build,
            vmOptions = VmOptionsV2(
              it.vmOptions.vmOptionsToAdd.map { s -> EnterpriseSetting(key = s, isMandatory = false) },
              emptyList()
            ),
            disabledPlugins = DisabledPluginOptionsV2(
              it.disabledPlugins.disabledPluginIds.map { id -> EnterpriseSetting(key = id, isMandatory = false) },
              it.disabledPlugins.notDisabledPluginIds.map { id -> EnterpriseSetting(key = id, isMandatory = false) },
            ),
            enabledPlugins = EnabledPluginOptionsV2(
              autoInstalledPlugins = it.enabledPlugins.autoInstalledPlugins.map { pl ->
                PluginInstallDataV2(
                  url = pl.url,
                  setting = EnterpriseSetting(key = pl.pluginId, isMandatory = false)
                )
              }
            )
          )
        }
      )
    } catch (e: Exception) {
      // Returning null here makes getToolOptions substitute an empty response.
      Logger.warn("Could not parse to v1 response: $e")
      return null
    }
  }
}
