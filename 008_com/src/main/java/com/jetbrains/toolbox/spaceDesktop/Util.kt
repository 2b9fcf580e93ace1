/*
 * Identifies the Space Desktop tool and sets appConfig.autoUpdateDisabled in its JSON config file.
 * The writer reads the file, merges the flag into appConfig while keeping all other keys, and
 * writes only when something changed. Exceptions are logged and swallowed.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.common.put
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

fun EphemeralTool.isSpaceDesktopTool(): Boolean = toolId == WellKnownApplications.Space

fun FileSystem.applyAutoUpdateDisabledValue(spaceDesktopConfigPath: Path, autoUpdateDisabledValue: Boolean) {
    try {
        // A missing file counts as an empty object, so the first call creates the file.
        val oldContent = if (exists(spaceDesktopConfigPath)) {
            source(spaceDesktopConfigPath).buffer().use { buffer -> buffer.readUtf8() }
        } else "{}"
        // jsonObject throws if the top level is not an object; the catch below logs this and
        // skips.
        val config = Json.parseToJsonElement(oldContent).jsonObject
        val oldAppConfig = config["appConfig"]?.jsonObject ?: JsonObject(emptyMap())
        val newConfig = JsonObject(config + Pair(
            "appConfig",
            oldAppConfig.toMutableMap().apply {
                put("autoUpdateDisabled", autoUpdateDisabledValue)
            }.let { JsonObject(it) }))

        // If the flag already holds this value, both objects compare equal and the file is left
        // untouched.
        if (config != newConfig) {
            createDirectories(spaceDesktopConfigPath.parent!!)
            sink(spaceDesktopConfigPath).buffer().use {
                it.writeUtf8(newConfig.toString())
            }
        }
    } catch (e: Exception) {
        Logger.error(e) { "Failure when generating or writing a new Space Desktop config with autoUpdateDisabled=$autoUpdateDisabledValue ('$spaceDesktopConfigPath' \u2013 maybe the format of the file is changed), skipping" }
    }
}
