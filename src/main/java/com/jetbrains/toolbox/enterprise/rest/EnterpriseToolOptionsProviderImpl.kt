/*
 * Fetches per-tool enterprise settings from the configured TBE server, turns them into ToolOptions
 * and keeps the returned services for later lookup. getToolOptions checks for a machine config and
 * an active account, then posts a JSON request inside a download session. It passes a successful
 * body to getResponse, which tries the V2 format first and falls back to decoding V1 and mapping
 * it into V2. Exceptions are logged and yield null, and the services field is replaced only when a
 * successful answer arrives.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.httpClient
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class EnterpriseToolOptionsProviderImpl(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
) : EnterpriseToolOptionsProvider {

    /**
     * Unknown keys are ignored and invalid values are coerced to defaults. The "type" field picks
     * the ServiceV2 subclass: only AiServiceV2 is registered, so any other type decodes as
     * UnknownServiceV2 instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        coerceInputValues = true
        encodeDefaults = true
        classDiscriminator = "type"
        serializersModule = SerializersModule {
            polymorphic(ServiceV2::class) {
                subclass(AiServiceV2::class, AiServiceV2.serializer())
                defaultDeserializer { UnknownServiceV2.serializer() }
            }
        }
    }

    // The services of the last answer; getService reads them.
    @Volatile
    private var services: List<ServiceV2> = emptyList()

    /**
     * Returns the first cached service that is an instance of T. It is null before any successful
     * fetch or when no entry matches.
     */
    override fun <T : ServiceV2> getService(type: KClass<T>): T? = services.filterIsInstance(type.java).firstOrNull()


    override suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions? {
        try {
            // The machine config supplies the server URL, so without it no request is made.
            val machineConfig = enterpriseConfigManager.config.value?.machineConfig
            if (machineConfig == null) {
                Logger.warn("Unable to retrieve TBE options for $tools due to a missing machine config")
                return null
            }

            Logger.info("Retrieving TBE options for $tools")

            val session = downloadManager.createSession()

            val reqData = enterpriseSettingsRequest(tools)

            // The account is checked before any network call, so a missing account returns null
            // without contacting the server.
            if (enterpriseAccountProvider.activeAccount.value == null) {
                Logger.warn("Unable to retrieve TBE options for $tools due to a missing account")
                return null
            }

            // The settings path is appended directly to tbeServerUrl.
            val request = Request.Builder()
                    .post(
                        json.encodeToString(EnterpriseSettingsRequest.serializer(), reqData)
                            .toRequestBody("application/json".toMediaType()),
                    )
                    .url(machineConfig.tbeServerUrl + "/api/tools/settings")
                    .header("User-Agent", Build.userAgent)
                    .build()

            // Running inside the session lets currentCoroutineContext().httpClient resolve the
            // client that belongs to this session.
            return withContext(session) {
                val response = currentCoroutineContext().httpClient.newCall(request).await()
                // use closes the response on every path, including the early return@withContext
                // null.
                val body = response.use {
                    if (response.isSuccessful) {
                        // A missing body becomes an empty response. So does a body that
                        // getResponse cannot parse, since its null falls through to the elvis;
                        // both cases clear the cached services.
                        response.body?.use { body ->
                            getResponse(body)
                        } ?: EnterpriseV2SettingsResponse(emptyList())
                    } else {
                        // On a non-success code the error body is logged and null is returned,
                        // leaving the previous services in place.
                        Logger.info("Retrieving TBE options for $tools failed with code ${response.code} and message ${response.body?.use { it.charStream().use { reader -> reader.readText() } }}")
                        return@withContext null
                    }
                }

                // The field is @Volatile, so getService calls on other threads see the new list.
                services = body.services
                // Tools are keyed by (toolId, build); if two tools share a key, associateBy keeps
                // the last one.
                ToolOptions(
                    body.tools.associateBy { tool -> AppTypeAndBuild(tool.toolId, tool.build) },
                    body.autoInstalledTools,
                    body.services,
                )
            }
        } catch (e: Exception) {
            // Any exception, including network or encoding errors, is logged and turned into null.
            Logger.warn(e, "Retrieving TBE options for $tools failed. ${e.message}")
            return null
        }
    }

    private fun getResponse(response: ResponseBody): EnterpriseV2SettingsResponse? {
        // The body is read once into a string so it can be decoded a second time for the V1
        // fallback.
        val jsonBody = response.charStream().use { it.readText() }
        try {
            return json.serializersModule.run {
                json.decodeFromString<EnterpriseV2SettingsResponse>(jsonBody)
            }
        } catch (e: Exception) {
            // can be an old format response that needs to be mapped to the new one
            Logger.warn("Could not parse to new response, using fallback to v1: ${e}")
            try {
                val oldResponse = json.serializersModule.run {
                    json.decodeFromString<EnterpriseV1SettingsResponse>(jsonBody)
                }

                // Each V1 VM option becomes an unforced ADD_ONCE setting with no description.
                val newTools = oldResponse.tools.map { oldTool ->
                    val newVmOptions = VmOptionsV2(
                        oldTool.vmOptions.vmOptionsToAdd.map { vmOption ->
                            EnterpriseVmOption(EnterpriseSetting(vmOption, forced = false, description = null), ProvisionMode.ADD_ONCE)
                        },
                    )

                    // Disabled and explicitly not-disabled plugin ids stay in separate lists, each
                    // wrapped as an unforced setting.
                    val newDisabledPlugins = DisabledPluginOptionsV2(
                        oldTool.disabledPlugins.disabledPluginIds.map { disabled ->
                            EnterpriseSetting(disabled, forced = false, description = null)

                        },
                        oldTool.disabledPlugins.notDisabledPluginIds.map { notDisabled ->
                            EnterpriseSetting(notDisabled, forced = false, description = null)
                        }
                    )

                    // Auto-installed plugins keep their download url alongside the wrapped plugin
                    // id.
                    val newEnabledPlugins = EnabledPluginOptionsV2(
                        oldTool.enabledPlugins.autoInstalledPlugins.map { enabled ->
                            PluginInstallDataV2(
                                url = enabled.url,
                                enterpriseSetting = EnterpriseSetting(enabled.pluginId, forced = false, description = null),
                            )
                        }
                    )

                    // toolboxSettings and notifications are carried over unchanged from the V1
                    // tool.
                    ToolV2(
                        toolId = oldTool.toolId,
                        build = oldTool.build,
                        vmOptions = newVmOptions,
                        disabledPlugins = newDisabledPlugins,
                        enabledPlugins = newEnabledPlugins,
                        toolboxSettings = oldTool.toolboxSettings,
                        notifications = oldTool.notifications,
                    )
                }

                // Only the tools are passed, so the other response fields come from the
                // constructor defaults.
                return EnterpriseV2SettingsResponse(newTools)
            } catch (e: Exception) {
                // Neither format parsed; the null makes the caller fall back to an empty response.
                Logger.warn("Could not parse to v1 response: $e")
                return null
            }
        }
    }
}
