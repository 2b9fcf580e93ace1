/*
 * Finds, reads and rewrites the per-user settings.json of VS Code or VSCodium. The constructor
 * fixes the app subdirectory and the OS-specific file path once. getCurrentSettings parses that
 * file with a lenient JSON reader and returns an empty object whenever the file is missing or
 * cannot be read. writeSettings creates missing parent directories and overwrites the file with
 * pretty-printed JSON. It logs failures instead of throwing them, so callers re-read the file to
 * learn whether a write succeeded.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.buffer
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class EnterpriseVsCodeSettingsLocator(
    osType: OS.Type,
    appType: ApplicationType,
    private val fileSystem: FileSystem
) {
    /**
     * Converts by enum name through valueOf, which throws IllegalArgumentException when the name
     * has no matching OS.Type constant.
     */
    constructor(os: Os, toolId: ToolId, fileSystem: FileSystem) : this(OS.Type.valueOf(os.name), toolId, fileSystem)

    companion object {
        // Accepts comments and trailing commas, which hand-edited settings.json files often
        // contain, and pretty-prints on write; comments read from the file are not kept in the
        // JsonObject, so a rewrite drops them.
        private val json by lazy {
            Json {
                allowTrailingComma = true
                allowComments = true
                prettyPrint = true
            }
        }
    }

    /**
     * Shared result for a missing, malformed or unreadable file, so callers never see null.
     */
    private val emptySettings = JsonObject(emptyMap())

    /**
     * Any app type other than the two listed makes construction throw.
     */
    private val subdirectoryName: String = when (appType) {
        WellKnownApplications.vsCode -> "Code"
        WellKnownApplications.vsCodium -> "VSCodium"
        else -> throw RuntimeException("Unknown VSCode-like app type $appType")
    }

    private val userSettingsPath = when (osType) {
        OS.Type.Mac -> "${System.getProperty("user.home")}/Library/Application Support/$subdirectoryName/User/settings.json"
        OS.Type.Linux -> "${System.getProperty("user.home")}/.config/$subdirectoryName/User/settings.json"
        OS.Type.Windows -> "${System.getenv("APPDATA")}\\$subdirectoryName\\User\\settings.json"
    }.toPath()

    fun getCurrentSettings(): JsonObject {
        // A missing file is normal before the first write and yields no settings rather than an
        // error.
        if (!fileSystem.exists(userSettingsPath)) return emptySettings

        return try {
            fileSystem.source(userSettingsPath).buffer().use {
                json.decodeFromBufferedSource<JsonObject>(it).apply {
                    Logger.debug("Retrieved VsCode settings from file: $userSettingsPath")
                }
            }
        } catch (ex: SerializationException) {
            // Malformed JSON is logged by message only; other read failures below are logged with
            // their stack trace.
            Logger.warn("Could not decode VsCode settings from '$userSettingsPath', reason: ${ex.message}")
            emptySettings
        } catch (ex: Exception) {
            Logger.warn(ex, "Could not read VsCode settings from '$userSettingsPath'")
            emptySettings
        }
    }

    fun writeSettings(newSettings: JsonObject) {
        try {
            // Directories are created only when the file itself is absent.
            if (!fileSystem.exists(userSettingsPath))
                userSettingsPath.parent?.let { fileSystem.createDirectories(it) }
            // The sink truncates an existing file, so the whole object replaces the previous
            // contents.
            fileSystem.sink(userSettingsPath).buffer().use {
                json.encodeToBufferedSink(newSettings, it)
            }
            Logger.debug("Saved VsCode settings to '$userSettingsPath'")
        } catch (ex: Exception) {
            // Errors are swallowed here; the manager detects a failed write by reading the file
            // back.
            Logger.warn(ex, "Could not write VsCode settings to '$userSettingsPath'")
        }
    }
}
