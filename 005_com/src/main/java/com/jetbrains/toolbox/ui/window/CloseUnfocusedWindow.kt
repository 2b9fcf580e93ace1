/*
 * Closes a window that has lost focus, but only while the modal dialog manager has no open
 * dialogs.
 */
package com.jetbrains.toolbox.ui.window

import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

internal suspend fun closeUnfocusedWindow(
    descriptor: WindowDescriptor,
    modalDialogManager: ComposeModalDialogManager,
    win: WindowInfo
) {
    // Any open dialog blocks the close, even when the window itself reports no focus.
    if (!descriptor.isFocused && modalDialogManager.dialogs.isEmpty()) {
        Logger.debug("Window ${win.title} is closing because of lost focus")
        descriptor.close()
    }
}
