/*
 * Watches for update checks and enterprise configuration changes, and on each one asks the
 * configured enterprise server for the minimum supported app version. It then compares that
 * version with the running build. If the build is older, it shows a snackbar. When the last update
 * check left a Toolbox update available, that snackbar offers the update; otherwise it only says
 * none is available. Both triggers run the check inside a fresh download session, and
 * collectLatest cancels a check still in flight when a new trigger arrives.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.httpClient
import com.jetbrains.toolbox.tools.WellKnownChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds

class EnterpriseAppVersionChecker(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    downloadManager: DownloadManager,
    applicationsRefresher: ApplicationsRefresher,
    private val toolManager: ToolManager,
    private val snackbarManager: SnackbarManager,
    coroutineScope: CoroutineScope
) {
    init {
        // Re-check whenever an update check starts running
        coroutineScope.launch {
            // Only emissions whose running flag is true start a check, so the end of an update
            // check does not trigger another one.
            applicationsRefresher.checkingForUpdates.filter { it.running }.collectLatest {
                // The session joins the coroutine context, which checkMinimumRequiredVersion
                // passes to getHttpClient when building the call.
                withContext(downloadManager.createSession()) {
                    checkMinimumRequiredVersion()
                }
            }
        }
        // Re-check whenever the enterprise configuration changes
        coroutineScope.launch {
            // Config watching begins only after a five-second delay, and filterNotNull skips
            // states where no configuration is loaded.
            delay(5.seconds)
            enterpriseConfigManager.solidConfig.filterNotNull().collectLatest {
                withContext(downloadManager.createSession()) {
                    checkMinimumRequiredVersion()
                }
            }
        }
    }

    /**
     * Checks the minimum required version of the app on the server.
     */
    suspend fun checkMinimumRequiredVersion() {
        // Without a configuration there is no server to ask, so the check returns without logging.
        val tbeConfig = enterpriseConfigManager.solidConfig.value ?: return

        try {
            val serverVersionCheckRequest = Request.Builder()
                .get()
                .url("${tbeConfig.tbeServerUrl}/api/toolbox/version")
                .header("User-Agent", Build.userAgent)
                .build()

            val call = getHttpClient(coroutineContext).newCall(serverVersionCheckRequest)
            val response = call.await()
            // A non-success status ends the check quietly; the response is closed first to release
            // the connection.
            if (!response.isSuccessful) {
                response.close()
                return
            }

            // use closes both the response and its body. A missing body, JSON that is not an
            // object, or a missing minSupportedVersion key throws and lands in the catch below.
            val json = response.use { res ->
                val responseString = res.body!!.use { it.charStream().readText() }
                Json.parseToJsonElement(responseString) as JsonObject
            }
            val minimumSupportedVersion =
                json["minSupportedVersion"]!!.jsonPrimitive.content
            val minimumSupportedBuildNumber = BuildNumber(minimumSupportedVersion)

            // Builds equal to or newer than the server's minimum stop here, so only strictly older
            // builds reach the snackbar logic.
            if (Build.buildNumber >= minimumSupportedBuildNumber) return

            Logger.error("Minimum supported version of the app on server is $minimumSupportedVersion")
            // Use the channel state from the last time the updates were checked
            val changeOptions = toolManager.channelState[WellKnownChannelId.Toolbox]?.value?.changeOptions
            if (changeOptions?.update == null) {
                snackbarManager.showSnackbar(
                    snackbarManager.enterpriseMinimumSupportedVersionNoUpdate(
                        tbeConfig.companyName,
                        minimumSupportedVersion,
                    ),
                )

                Logger.error("There is no update available, but minimum supported version is $minimumSupportedVersion")
                return
            }

            val snackbarResult =
                snackbarManager.showSnackbar(
                    snackbarManager.enterpriseMinimumSupportedVersion(
                        tbeConfig.companyName,
                        minimumSupportedVersion
                    )
                )

            // Only the primary action starts the update; any other result leaves the app as it is.
            if (snackbarResult == SnackbarResult.PrimaryAction) {
                toolManager.update(WellKnownChannelId.Toolbox)
            }
        } catch (t: Throwable) {
            // Network, parsing and snackbar failures are logged with the server URL and swallowed,
            // so the collecting flows keep running for later triggers.
            Logger.warn("Failed to check minimum supported version of the app on server ${tbeConfig.tbeServerUrl}: ${t.message}")
        } finally {
            Logger.trace("Checked minimum supported version")
        }
    }
}
