/*
 * Decides whether an update is offered. check reads the entry list from catalog and the update
 * settings from settings, then picks an entry with selectUpdate. It builds a download object from
 * that pick and the full list, and returns both with the auto-update flag in an UpdateInfo. When
 * nothing qualifies the update is null, but the download object is still built.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.b.sU
import org.tinylog.a.W7

class UpdateChecker3(private val catalog: Config, private val settings: StateHolder2, private val client: PropertyReporter, private val currentVersion: String) {
    fun check(): UpdateInfo {
        val list = catalog.a()
        val updateSettings = settings.a().b()
        val update = selectUpdate(currentVersion, list, updateSettings)
        val download = JsonDsl.buildObject(ItemJsonWriter(this, update, list))

        return UpdateInfo(updateSettings.isAutoUpdate, update, download)
    }

    // Picks one of the entries allowed by the settings and returns it only if its version is above the given one.
    private fun selectUpdate(version: String, list: List<AppInfo>, updateSettings: UpdateSettings): AppInfo? {
        val candidates = ArrayList<AppInfo>()
        for (item in list) {
            // Both tests must pass, and the quality bound is inclusive: with qualityLevel 2,
            // entries whose stats.c() is 0, 1 or 2 are kept.
            if (ToolboxUpdater.validator.a(item.title) && item.stats.c() <= updateSettings.qualityLevel) {
                candidates.add(item)
            }
        }

        if (candidates.isEmpty()) {
            W7.i.b(LOG_NO_CANDIDATES)
            return null
        } else {
            sU.a(candidates, AppInfo.a())
            val latest = sU.d(candidates) as AppInfo
            // Equal versions count as not newer: a current version of 2.0 and a chosen entry of
            // 2.0 give null.
            if (VersionNumber(latest.displayName).compareTo(VersionNumber(version)) <= 0) {
                W7.i.b(LOG_NOT_NEWER_PREFIX + latest.displayName + LOG_NOT_NEWER_SUFFIX)
                return null
            } else {
                W7.i.b(LOG_UPDATE_PREFIX + latest.displayName)
                return latest
            }
        }
    }

    private fun buildDownload(settingsStore: SettingsStore, list: List<AppInfo>): fR = JsonDsl.buildObject(ItemMapWriter(settingsStore, list))

    companion object {
        private const val LOG_NO_CANDIDATES = ""
        private const val LOG_NOT_NEWER_PREFIX = ""
        private const val LOG_NOT_NEWER_SUFFIX = ""
        private const val LOG_UPDATE_PREFIX = ""
    }
}
