/*
 * Performs desktop UI setup as a side effect of construction: it keeps hotkey names localized to
 * the current UI language, sets the app icon and calls keepEventQueue, all bound to the given
 * scope.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.setAppIcon
import com.jetbrains.toolbox.desktop.hotkeys.localizeHotKeyNames
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.desktop.threading.keepEventQueue
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope

internal class App(
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) {
    init {
        // In a headless environment none of this runs, so constructing App does nothing.
        if (!isEnvironmentHeadless()) {
            // Apply localization of hotkey names when switch language
            settingsManager.settings.mapState { it.ui.language }.localizeHotKeyNames(coroutineScope, Os.current)

            setAppIcon(Icons.appIcon)
            keepEventQueue(coroutineScope)
        }
    }
}
