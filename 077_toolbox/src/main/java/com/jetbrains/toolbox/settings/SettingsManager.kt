/*
 * Exposes a writable proxy password and settings as a mutable state flow.
 */
package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.MutableStateFlow

interface SettingsManager {
    var proxyPassword: String
    val settings: MutableStateFlow<SelfSettings>
}
