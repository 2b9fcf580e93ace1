/*
 * Enforces an enterprise minimum app version by fetching a JSON document from the configured
 * server and comparing one of its fields with the running build, prompting the user when the build
 * is older. A check is handed to the background scheduler, and also runs after a 5-second delay
 * each time the solid config flow emits a non-null value. Every check reads the config's current
 * value first, takes update status from UpdateManager and shows prompts through SnackbarManager.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.getHttpClient
import com.jetbrains.toolbox.manager.SnackbarManager

import kotlin.coroutines.coroutineContext
import kotlin.io.readText
import kotlin.io.use

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.Request

import org.tinylog.kotlin.Logger

/**
 * Checks minimum required version for Enterprise
 */
class EnterpriseAppVersionChecker(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    downloadManager: DownloadManager,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    private val updateManager: UpdateManager,
    private val snackbarManager: SnackbarManager
) {
    init {
        backgroundTaskScheduler.schedule { checkMinimumRequiredVersion() }

        enterpriseConfigManager.launch {
            delay(5000L)
            // collectLatest cancels a check still running when a newer config arrives, so only the
            // latest config's check finishes; null emissions start no check.
            enterpriseConfigManager.getSolidConfig().collectLatest {
                if (it != null) {
                    // The check runs inside the download manager's session context, which
                    // getHttpClient later reads through coroutineContext.
                    withContext(downloadManager.createSession()) { checkMinimumRequiredVersion() }
                }
            }
        }
    }

    suspend fun checkMinimumRequiredVersion() {
        // With no config yet the check returns without logging.
        val eapUrl = enterpriseConfigManager.getSolidConfig().value ?: return

        try {
            val request = Request.Builder()
                .get()
                .url(eapUrl.tbeServerUrl + STRINGS[10])
                .header(STRINGS[11], Build.getUserAgent())
                .build()

            val call = getHttpClient(coroutineContext).newCall(request)
            val response = call.await()
            // A non-success status ends the check silently.
            if (!response.isSuccessful) return

            // response.use closes the response even if reading or parsing throws; a body that is
            // not a JSON object fails the cast and reaches the catch below.
            val jsonResponse = response.use {
                val body = it.body!!.use { it.charStream().readText() }
                Json.parseToJsonElement(body) as JsonObject
            }

            val minimumApprovedVersion = jsonResponse[STRINGS[4]]!!.jsonPrimitive.content
            // An equal or newer build ends the check with no prompt.
            if (Version(Build.getVersion()) >= Version(minimumApprovedVersion)) {
                return
            }

            Logger.error(STRINGS[7] + minimumApprovedVersion)
            // If the status is not an UpdateInfo the cast throws and is handled by the catch.
            val updateInfo = updateManager.getStatus().value as UpdateInfo
            var updateAvailable = updateInfo.updateAvailable
            if (updateAvailable) {
                val snackbarInfo = SnackbarInfo.enterpriseMinimumSupportedVersion(eapUrl.companyName, minimumApprovedVersion)
                // The update starts only when showSnackbar returns true.
                if (snackbarManager.showSnackbar(snackbarInfo)) {
                    updateManager.update(false)
                }
            } else {
                val snackbarInfo = SnackbarInfo.enterpriseMinimumSupportedVersionNoUpdate(eapUrl.companyName, minimumApprovedVersion)
                snackbarManager.showSnackbar(snackbarInfo)
                Logger.error(STRINGS[2] + minimumApprovedVersion)
            }
        } catch (e: Throwable) {
            // Network, parse, missing-field and cast failures all end here; only the server URL is
            // logged, not the exception.
            Logger.warn(STRINGS[0] + eapUrl.tbeServerUrl)
        }
    }

    private companion object {
        // Texts are kept encoded and decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            // Twelve slots, filled in order across both blobs.
            val table = arrayOfNulls<String>(12)
            var count = 0
            // Each triple holds an encoded blob, its XOR key and the length of its first segment.
            for ((blob, key, firstLength) in listOf(Triple("", 85, 63), Triple("", 109, 20))) {
                var position = 0
                var length = firstLength
                while (true) {
                    table[count++] = decode(key, prepare(blob.substring(position, position + length)))
                    position += length
                    if (position >= blob.length) break
                    // each following segment is preceded by its length
                    length = blob[position].code
                    position++
                }
            }
            table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // A single-character segment gets an extra XOR with 0x18 before the main decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is combined with the key, so for key 85
                // at index 0 each char is XORed with 85 xor 56 = 109.
                val mask = when (index % 7) {
                    0 -> 56
                    1 -> 92
                    2 -> 37
                    3 -> 81
                    4 -> 95
                    5 -> 29
                    else -> 24
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns a shared instance for equal texts.
            return String(chars).intern()
        }
    }
}
