/*
 * Fetches per-tool enterprise settings by POSTing a JSON list of tools to the configured server
 * and turning the reply into ToolOptions. getToolOptions needs both a machine config and an active
 * account before it does anything. It decides batch mode from a custom setting and builds the
 * request body. It then sends the request through a download session's HTTP client and hands the
 * body to getResponse. getResponse tries the V2 format first, and failing that decodes the V1
 * format and converts each tool into V2 types. Missing prerequisites, errors and non-success
 * replies are logged and give null, while an empty or unparseable body gives options with no
 * tools.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.network.AuthorizerException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.getHttpClient
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.tinylog.kotlin.Logger

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
class EnterpriseToolOptionsProviderImpl(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val availableToolProvider: AvailableToolProvider,
) : EnterpriseToolOptionsProvider {

    /**
     * The "type" field in each service object selects the ServiceV2 subclass. coerceInputValues
     * lets null or unknown enum values fall back to property defaults instead of failing the whole
     * decode.
     */
    @OptIn(InternalSerializationApi::class)
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        coerceInputValues = true
        encodeDefaults = true
        classDiscriminator = "type"
        serializersModule = SerializersModule {
            polymorphic(ServiceV2::class) {
                subclass(CwmServiceV2::class, CwmServiceV2.serializer())
                subclass(LicenseVaultServiceV2::class, LicenseVaultServiceV2.serializer())
                subclass(AiServiceV2::class, AiServiceV2.serializer())
                subclass(DataCollectionServiceV2::class, DataCollectionServiceV2.serializer())
                // Any service whose "type" matches none of the registered subclasses decodes as
                // UnknownServiceV2, so one new service kind on the server cannot break parsing of
                // the whole response.
                defaultDeserializer { UnknownServiceV2.serializer() }
            }
        }
    }

    /**
     * The result is null unless the server answers with a success code. Any exception thrown along
     * the way is logged and swallowed by the outer catch.
     */
    override suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions? {
        try {
            val machineConfig = enterpriseConfigManager.config.value?.machineConfig
            if (machineConfig == null) {
                Logger.warn("Unable to retrieve TBE options for $tools due to a missing machine config")
                return null
            }

            val activeAccount = enterpriseAccountProvider.activeAccount.value
            if (activeAccount == null) {
                Logger.warn("Unable to retrieve TBE options for $tools due to a missing account")
                return null
            }

            // The batch choice changes only the request body, not the endpoint or how the response
            // is handled.
            val batch = batchSettingsEnabled()
            if (batch) {
                Logger.info("Retrieving TBE options for $tools, using batch")
            } else {
                Logger.info("Retrieving TBE options for $tools")
            }
            val session = downloadManager.createSession()
            val reqData = when (batch) {
                true -> {
                    // Each tool is enriched with a product-code-prefixed build. For productCode
                    // "IU" and build "243.1" the tool is sent with fullBuildNumber "IU-243.1". A
                    // tool that the available-tool state does not know, or that lacks
                    // intelliJProperties, is sent unchanged.
                    val toolsWithFullVersions = tools.map { tool ->
                        val availableTool = availableToolProvider.state.value.tools[tool.appType]
                        val productInfo = availableTool?.tool?.intelliJProperties
                        val fullBuild = productInfo?.let { tool.copy(fullBuildNumber = "${it.productCode}-${tool.build}") }
                        fullBuild ?: tool
                    }
                    enterpriseSettingsRequest(
                        toolsWithFullVersions,
                        true
                    )
                }

                false -> {
                    enterpriseSettingsRequest(tools)
                }
            }
            val request = try {
                Request.Builder()
                    .post(
                        json
                            .encodeToString(EnterpriseSettingsRequest.serializer(), reqData)
                            .toRequestBody("application/json".toMediaType())
                    )
                    .url("${machineConfig.tbeServerUrl}/api/tools/settings")
                    .header("User-Agent", Build.userAgent)
                    .build()
            } catch (e: AuthorizerException) {
                // An authorization failure while building the request returns null here with its
                // own warning, before the general catch is reached.
                Logger.warn("Can't get authorization for the request: ${e.message}")
                return null
            }
            // Running in the session context is what lets getHttpClient pick up the session's
            // client for this call.
            return withContext(session) {
                val response = coroutineContext.getHttpClient().newCall(request).await()
                if (response.isSuccessful) {
                    // Both the response and its body are closed by use. A missing body, or one
                    // neither format can parse, yields a response with an empty tool list rather
                    // than null.
                    val parsedResponse = response
                        .use { it.body?.use(::getResponse) } ?: EnterpriseV2SettingsResponse(emptyList())
                    // Tool settings are keyed by app type and build as returned by the server. If
                    // two entries share a key, the later one wins.
                    ToolOptions(
                        toolSettings = parsedResponse.tools.associateBy { AppTypeAndBuild(it.appType, it.build) },
                        autoInstalledTools = parsedResponse.autoInstalledTools,
                        services = parsedResponse.services
                    )
                } else {
                    // On failure the error body is read only so it can be logged, and the response
                    // is closed afterwards.
                    response.use {
                        Logger.info(
                            "Retrieving TBE options for $tools failed with code ${it.code} and message ${
                                it.body?.use { body ->
                                    body.charStream().use { reader -> reader.readText() }
                                }
                            }"
                        )
                    }
                    null
                }
            }
        } catch (ex: Exception) {
            Logger.warn(ex, "Retrieving TBE options for $tools failed. ${ex.message}")
        }
        return null
    }

    @Suppress("ReplaceGetOrSet")
    fun getResponse(response: ResponseBody): EnterpriseV2SettingsResponse? {
        // The body is read once into a string because a stream can be consumed only once, and the
        // text may need decoding twice.
        val data = response.charStream().use { it.readText() }
        try {
            return json.decodeFromString<EnterpriseV2SettingsResponse>(data)
        } catch (e: Exception) {
            Logger.warn("Could not parse to new response, using fallback to v1: $e")
        }
        val oldResponse = try {
            json.decodeFromString<EnterpriseV1SettingsResponse>(data)
        } catch (e: Exception) {
            Logger.warn("Could not parse to v1 response: $e")
            return null
        }

        // Every V1 identifier becomes an EnterpriseSetting with false and null. V1 carries no VM
        // options to remove, so that list is empty. The final ToolV2 argument is null because V1
        // has no counterpart for it.
        val converted = oldResponse.tools.map { oldTool ->
            val vmOptionsToAdd = oldTool.vmOptions.vmOptionsToAdd.map {
                EnterpriseSetting(it, false, null)
            }
            val vmOptions = VmOptionsV2(vmOptionsToAdd, emptyList())
            val disabledPluginIds = oldTool.disabledPlugins.disabledPluginIds.map {
                EnterpriseSetting(it, false, null)
            }
            val notDisabledPluginIds = oldTool.disabledPlugins.notDisabledPluginIds.map {
                EnterpriseSetting(it, false, null)
            }
            val disabledPluginOptions = DisabledPluginOptionsV2(disabledPluginIds, notDisabledPluginIds)

            val autoInstalledPlugins = oldTool.enabledPlugins.autoInstalledPlugins.map {
                PluginInstallDataV2(
                    it.url,
                    EnterpriseSetting(it.pluginId, false, null),
                    it.version
                )
            }

            val enabledPluginOptions = EnabledPluginOptionsV2(autoInstalledPlugins)
            val setting = ToolV2(
                oldTool.appType,
                oldTool.build,
                vmOptions,
                disabledPluginOptions,
                enabledPluginOptions,
                oldTool.toolboxSettings,
                oldTool.notifications,
                null
            )
            setting
        }
        // The converted response is built from tools alone, so any other response fields take
        // their defaults.
        val converted2 = EnterpriseV2SettingsResponse(converted)
        return converted2
    }

    /**
     * Batch mode is on only when the custom setting is a JSON primitive whose content is "true",
     * whether written as a boolean or as a string. Missing settings, a missing key, non-boolean
     * text such as "yes", or an object or array all give false.
     */
    private fun batchSettingsEnabled(): Boolean {
        val settings = enterpriseToolboxSettingsProvider.settings.value
        val batchSetting = "jetbrains.tbe.provisioner.batch.settings.enabled"
        val jsonValue = settings?.customSettings?.get(batchSetting)

        if (jsonValue is JsonPrimitive) {
            return jsonValue.booleanOrNull ?: false
        }
        return false
    }
}
