/*
 * Merges the enterprise VS Code settings from a ToolV2 config into the user's settings file. Only
 * entries whose value changed since the last successful application are written. As a result, a
 * user's later edits to keys whose managed value is unchanged are left alone. The cache of applied
 * path/content pairs is updated only after a read-back confirms the write.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.vscode.enterprise.configuration.SettingEntry
import com.jetbrains.toolbox.vscode.enterprise.configuration.mergeWith
import com.jetbrains.toolbox.vscode.enterprise.configuration.overwriteWithEntry
import com.jetbrains.toolbox.vscode.enterprise.configuration.toEntries
import kotlinx.serialization.json.JsonObject

class EnterpriseVsCodeSettingsManager(private val alreadyAppliedSettingsCache: EnterpriseAlreadyAppliedVsCodeSettingsCache) {

    fun applySettings(config: ToolV2, locator: EnterpriseVsCodeSettingsLocator) {
        // Maps each setting path to the value written on an earlier successful run.
        val alreadyApplied = alreadyAppliedSettingsCache.cache.value.associate { it.path to it.content }
        val oldSettings = locator.getCurrentSettings()
        // A null vscSettings list gives nothing to merge and leaves the file unchanged.
        val unmergedSettings = config.vscSettings?.map { it.content } ?: emptyList()
        val mergedSettings = JsonObject(emptyMap()).mergeWith(unmergedSettings)
        // Only entries whose value differs from what was applied last time are written again
        val settingsToApply = mergedSettings.toEntries().filterNot { alreadyApplied[it.path] == it.content }
        // Starts from the user's current file, so keys the config does not manage are kept.
        val result = oldSettings.toMutableMap()
        settingsToApply.forEach {
            result.overwriteWithEntry(it.path, it.content)
        }
        // New values replace cached ones for the same path; cached paths no longer in the config
        // stay recorded.
        val newAlreadyApplied = alreadyApplied + settingsToApply.associate { it.path to it.content }
        locator.writeSettings(JsonObject(result))
        // writeSettings does not report failure, so the file is re-read; on a mismatch the cache
        // stays old and the same entries are retried next time.
        if (result == locator.getCurrentSettings()) {
            alreadyAppliedSettingsCache.cache.value = newAlreadyApplied.map { SettingEntry(it.key, it.value) }
        }
    }
}
