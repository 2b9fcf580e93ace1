/*
 * Fetches per-tool enterprise options from the configured server. getToolOptions first checks that
 * a machine config and an active account exist, then posts the requested tools as JSON to the
 * settings endpoint inside a download-manager session. It maps the reply into ToolOptions keyed by
 * app type and build. getResponse decodes the body as the V2 format first and, if that fails, as
 * V1, converting each V1 tool into V2 shape. Most failures are logged and turn into a null result
 * instead of an exception.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.network.AuthorizerException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.getHttpClient

import kotlin.io.readText
import kotlin.io.use

import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.tinylog.kotlin.Logger

 class EnterpriseToolOptionsProviderImpl(
    private val downloadManager: DownloadManager,
    private  val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider
) : EnterpriseToolOptionsProvider {
    /**
     * ignoreUnknownKeys lets replies carry fields this client does not model, coerceInputValues
     * lets defaults stand in for unusable input values, and encodeDefaults keeps default-valued
     * fields in the request body.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        coerceInputValues = true
        encodeDefaults = true
    }

    override suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions? {
        try {
            val config = enterpriseConfigManager.config.value
            val machineConfig = config?.machineConfig
            // Without a machine config there is no server URL to call, so the request is skipped.
            if (machineConfig == null) {
                Logger.warn("Unable to retrieve TBE options for $tools due to a missing machine config")
                return null
            }
            // Only the presence of an account is checked here; the account value itself is not
            // used when building the request.
            if (enterpriseAccountProvider.activeAccount.value == null) {
                Logger.warn("Unable to retrieve TBE options for $tools due to a missing account")
                return null
            }

            Logger.info("Retrieving TBE options for $tools")
            val session = downloadManager.createSession()
            val reqData = tools.enterpriseSettingsRequest()
            // Building the request can fail with AuthorizerException. That case gets its own
            // warning and returns null before any network call is made.
            val request = try {
                Request.Builder()
                    .post(
                        json.encodeToString(EnterpriseSettingsRequest.serializer(), reqData).toRequestBody("application/json".toMediaType())
                    )
                    .url("${machineConfig.tbeServerUrl}/api/tools/settings")
                    .header("User-Agent", Build.getUserAgent())
                    .build()
            } catch (e: AuthorizerException) {
                Logger.warn("Can't get authorization for the request: ${e.message}")
                return null
            }

            // The session is installed as the coroutine context, so getHttpClient below receives
            // the session's context when creating the client.
            return withContext(session) {
                val response = getHttpClient(kotlin.coroutines.coroutineContext).newCall(request).await()
                if (response.isSuccessful) {
                    val settingsResponse = response.use {
                        // A missing body, or a body that neither format can parse, becomes an
                        // empty V2 response. A successful call therefore yields ToolOptions with
                        // no tools rather than null.
                        it.body?.use { responseBody -> getResponse(responseBody) } ?: EnterpriseV2SettingsResponse(
                            emptyList()
                        )
                    }
                    // associateBy keeps the last tool for a repeated app type and build pair. For
                    // example, two entries for the same type and build leave only the second in
                    // the map.
                    ToolOptions(settingsResponse.tools.associateBy { AppTypeAndBuild(it.appType, it.build) }, settingsResponse.autoInstalledTools)
                } else {
                    response.use {
                        val code = it.code
                        // The error body is read only so it can appear in the log message; the
                        // result is still null.
                        val message = it.body?.use { responseBody ->
                            responseBody.charStream().use { reader -> reader.readText() }
                        }
                        Logger.info("Retrieving TBE options for $tools failed with code $code and message $message")
                    }
                    null
                }
            }
        } catch (ce: Exception) {
            // Any exception from the checks, the call or the parsing is logged with its stack
            // trace and reported as null.
            Logger.warn(ce,"Retrieving TBE options for $tools failed. ${ce.message}")
            return null
        }
    }

    fun getResponse(it: ResponseBody): EnterpriseV2SettingsResponse? {
        // The body is read once into a string so the same text can be tried against both formats.
        val jsonStr = it.charStream().use { reader -> reader.readText() }
        try {
            return json.decodeFromString<EnterpriseV2SettingsResponse>(jsonStr)
        } catch (e: Exception) {
            Logger.warn("Could not parse to new response, using fallback to v1: $e") // if we can't deserialize response, we use the older fallback options.
        }
        // This V1 attempt runs only when V2 decoding threw; if V1 also fails the caller gets null.
        val oldResponse = try {
            json.decodeFromString<EnterpriseV1SettingsResponse>(jsonStr)
        } catch (e: Exception) {
            Logger.warn("Could not parse to v1 response: $e")
            return null
        }
        // Each V1 value is wrapped as EnterpriseSetting(value, false). For example, a V1
        // vmOptionsToAdd of ["-Xmx2g"] becomes [EnterpriseSetting("-Xmx2g", false)], and
        // vmOptionsToReplace is left empty.
        val converted = oldResponse.tools.map { oldTool: ToolV1 ->
            ToolV2(
                appType = oldTool.appType,
                build = oldTool.build,
                vmOptions = VmOptionsV2(
                    vmOptionsToAdd = oldTool.vmOptions.vmOptionsToAdd.map {
                        EnterpriseSetting(it, false)
                    },
                    vmOptionsToReplace = emptyList()
                ),
                disabledPlugins = DisabledPluginOptionsV2(
                    disabledPluginIds = oldTool.disabledPlugins.disabledPluginIds.map {
                        EnterpriseSetting(it, false)
                    },
                    notDisabledPluginIds = oldTool.disabledPlugins.notDisabledPluginIds.map {
                        EnterpriseSetting(it, false)
                    }
                ),
                enabledPlugins = EnabledPluginOptionsV2(
                    autoInstalledPlugins = oldTool.enabledPlugins.autoInstalledPlugins.map {
                        // Only the plugin id is wrapped; the url and version are copied as they
                        // are.
                        PluginInstallDataV2(
                            url = it.url,
                            pluginId = EnterpriseSetting(it.pluginId, false),
                            version = it.version
                        )
                    }
                ),
                toolboxSettings = oldTool.toolboxSettings,
                notifications = oldTool.notifications
            )
        }
        // The result is built from the converted tools list alone.
        return EnterpriseV2SettingsResponse(converted)
    }
}
