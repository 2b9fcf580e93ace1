package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.network.AuthorizerException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.addAuthorizer
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.httpClient
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.tinylog.kotlin.Logger

class EnterpriseToolOptionsProviderImpl(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
) : EnterpriseToolOptionsProvider {

    /**
     * Unknown keys are ignored, and coerceInputValues replaces nulls or unknown enum values with
     * property defaults, so newer or looser server payloads still decode.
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
            val machineConfig = enterpriseConfigManager.getSolidConfig().value
            // Without a machine config there is no server URL, so no request is attempted.
            if (machineConfig == null) {
                Logger.warn("Unable to retrieve TBE options for $tools due to a missing machine config")
                return null
            }

            Logger.info("Retrieving TBE options for $tools")

            val session = downloadManager.createSession()

            val reqData = enterpriseSettingsRequest(tools)

            val authorizer = enterpriseAccountProvider.authorizer

            val request: Request
            // A failure to authorize returns null before any network call is made.
            try {
                request = Request.Builder()
                    .post(
                        json.encodeToString(EnterpriseSettingsRequest.serializer(), reqData)
                            .toRequestBody("application/json".toMediaType()),
                    )
                    .url(machineConfig.tbeServerUrl + "/api/tools/settings")
                    .header("User-Agent", Build.userAgent)
                    .addAuthorizer(session, authorizer)
                    .build()
            } catch (e: AuthorizerException) {
                Logger.warn("Can't get authorization for the request: ${e.message}")
                return null
            }

            // The HTTP client comes from the session's coroutine context, so the call must run
            // inside it.
            return withContext(session) {
                val response = currentCoroutineContext().httpClient.newCall(request).await()
                // The authorizer sees every response, including failures, before the body is
                // consumed.
                authorizer.process(response)

                val body = response.use {
                    if (response.isSuccessful) {
                        // If both parsers fail, getResponse returns null and this falls back to an
                        // empty response too, so an unparseable 2xx body yields empty ToolOptions
                        // rather than null.
                        response.body?.use { body ->
                            getResponse(body)
                        } ?: EnterpriseV2SettingsResponse(emptyList())
                    } else {
                        Logger.info("Retrieving TBE options for $tools failed with code ${response.code} and message ${response.body?.use { it.charStream().use { reader -> reader.readText() } }}")
                        // Leaves withContext with null while response.use still closes the
                        // response.
                        return@withContext null
                    }
                }

                // associateBy keeps the last tool when two share the same appType and build.
                ToolOptions(
                    body.tools.associateBy { tool -> AppTypeAndBuild(tool.appType, tool.build) },
                    body.autoInstalledTools,
                )
            }
        } catch (e: Exception) {
            Logger.warn(e, "Retrieving TBE options for $tools failed. ${e.message}")
            return null
        }
    }

    private fun getResponse(response: ResponseBody): EnterpriseV2SettingsResponse? {
        // The body stream can be read only once, so it is buffered into a string that both the v2
        // and v1 decoders reuse.
        val jsonBody = response.charStream().use { it.readText() }
        try {
            return json.serializersModule.run {
                json.decodeFromString<EnterpriseV2SettingsResponse>(jsonBody)
            }
        } catch (e: Exception) {
            // can be an old format response that needs to be mapped to the new one
            Logger.warn("Could not parse to new response, using fallback to v1: ${e}")
            // Older servers send v1 data. Each value becomes a non-enforced setting with no env,
            // and nothing is marked for removal.
            try {
                val oldResponse = json.serializersModule.run {
                    json.decodeFromString<EnterpriseV1SettingsResponse>(jsonBody)
                }

                val newTools = oldResponse.tools.map { oldTool ->
                    val newVmOptions = VmOptionsV2(
                        vmOptionsToAdd = oldTool.vmOptions.vmOptionsToAdd.map { vmOption ->
                            EnterpriseSetting(vmOption, enforced = false, env = null)
                        },
                        toRemove = emptyList(),
                    )

                    val newDisabledPlugins = DisabledPluginOptionsV2(
                        disabledPluginIds = oldTool.disabledPlugins.disabledPluginIds.map { disabled ->
                            EnterpriseSetting(disabled, enforced = false, env = null)

                        },
                        notDisabledPluginIds = oldTool.disabledPlugins.notDisabledPluginIds.map { notDisabled ->
                            EnterpriseSetting(notDisabled, enforced = false, env = null)
                        }
                    )

                    val newEnabledPlugins = EnabledPluginOptionsV2(
                        autoInstalledPlugins = oldTool.enabledPlugins.autoInstalledPlugins.map { enabled ->
                            PluginInstallDataV2(
                                pluginUrl = enabled.url,
                                pluginId = EnterpriseSetting(enabled.pluginId, enforced = false, env = null),
                                version = enabled.version
                            )
                        }
                    )

                    ToolV2(
                        appType = oldTool.appType,
                        build = oldTool.build,
                        vmOptions = newVmOptions,
                        disabledPlugins = newDisabledPlugins,
                        enabledPlugins = newEnabledPlugins,
                        toolboxSettings = oldTool.toolboxSettings,
                        notifications = oldTool.notifications,
                    )
                }

                return EnterpriseV2SettingsResponse(newTools)
            } catch (e: Exception) {
                Logger.warn("Could not parse to v1 response: $e")
                return null
            }
        }
    }
}
