/*
 * Finds the user settings.json of VS Code or VSCodium for the current OS, reads it as a JSON
 * object and writes a replacement. The app type picks the folder name and the OS type picks the
 * base directory, both fixed at construction. The constructor is private. Reading never throws: a
 * missing, unparsable or unreadable file gives an empty object. Reads and writes share one
 * lenient, pretty-printing Json configuration.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

internal class EnterpriseVsCodeSettingsLocator private constructor(
	osType: OS.Type,
	appType: ApplicationType,
	private val fileSystem: FileSystem,
) {
	private val subdirectoryName =
		when (appType) {
			// Any other app type makes construction fail with a RuntimeException.
			WellKnownApplications.VSCode -> "Code"
			WellKnownApplications.VSCodium -> "VSCodium"
			else -> throw RuntimeException("Unknown VSCode-like app type $appType")
		}

	private val emptySettings = JsonObject(mapOf())

	private val userSettingsPath =
		when (osType) {
			OS.Type.Mac -> System.getProperty("user.home") + "/Library/Application Support/$subdirectoryName/User/settings.json"
			OS.Type.Linux -> System.getProperty("user.home") + "/.config/$subdirectoryName/User/settings.json"
			OS.Type.Windows -> System.getenv("APPDATA") + "\\$subdirectoryName\\User\\settings.json"
		}.toPath()

	val currentSettings: JsonObject
		get() {
			// A missing file counts as empty settings, not as an error.
			if (!fileSystem.exists(userSettingsPath)) {
				return emptySettings
			}
			try {
				fileSystem.source(userSettingsPath).buffer().use { input ->
					val result = json.decodeFromBufferedSource<JsonObject>(input)
					Logger.debug("Retrieved VsCode settings from file: $userSettingsPath")
					return result
				}
			} catch (ser: SerializationException) {
				Logger.warn("Could not decode VsCode settings from '$userSettingsPath', reason: ${ser.message}")
				return emptySettings
			} catch (e: Exception) {
				Logger.warn(e, "Could not read VsCode settings from '$userSettingsPath'")
			}
			return emptySettings
		}

	fun writeSettings(newSettings: JsonObject) {
		try {
			// Parent directories are created only when the file does not exist yet; the sink then
			// replaces any existing content.
			if (!fileSystem.exists(userSettingsPath)) {
				userSettingsPath.parent?.let { fileSystem.createDirectories(it) }
			}

			fileSystem.sink(userSettingsPath).buffer().use { out -> json.encodeToBufferedSink(newSettings, out) }
			Logger.debug("Saved VsCode settings to '$userSettingsPath'")
		} catch (e: Exception) {
			Logger.warn(e, "Could not write VsCode settings to '$userSettingsPath'")
		}
	}

	companion object {
		private val json by lazy {
			Json {
				// Trailing commas and comments are accepted, so hand-edited files still decode,
				// but a JsonObject holds no comments, so they are gone after a write.
				allowTrailingComma = true
				allowComments = true
				prettyPrint = true
			}
		}
	}
}
