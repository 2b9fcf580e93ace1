/*
 * Holding the settings' stateLock, reloads config and builds a report. If a report is built, it is
 * appended when the config is valid and enabled; otherwise the state file is deleted.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

internal class LockedCacheUpdater(private val cacheWriter: SettingsJob) : () -> Unit {
    override fun invoke() {
        with (cacheWriter.settings) {
            stateLock.withLock {
                loadConfig()
                buildReport()?.run {
                    if (isConfigValid && enabled) {
                       appendReport(this)
                    } else {
                        deleteStateFile()
                    }
                }
            }
        }
    }
}
