/*
 * Shows and focuses the navigator's window, and does nothing when either lookup yields null.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.window.WindowEntity

internal suspend fun openFirstShownWindow(navigator: Navigator) {
    navigator.windowId?.let {
        WindowEntity.getOrNull(it)?.showAndFocus()
    }
}
